package com.ralremex.tripper

import androidx.navigation.NavController

/**
 * Opens a trip's detail (its server id, or its local id while it is not synced) on the root
 * controller, above the tabs; Back there returns to the tab it came from.
 */
internal fun rootNavigation(rootNavController: NavController): (Int) -> Unit = { tripId ->
    rootNavController.navigate("trip/$tripId")
}
