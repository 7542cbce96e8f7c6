/*
 * Top bar actions for the trip detail screen: a button that runs ToggleHideAddressesAction on the
 * trip, and a dropdown menu whose open state is one remembered boolean shared by the toggle,
 * dismiss and content callbacks.
 */
package com.ralremex.tripper.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.ralremex.tripper.api.Trip

/**
 * Actions of the trip detail top bar; only shown once the trip is available.
 */
@Composable
internal fun RowScope.TripDetailTopBarActions(
    trip: Trip?,
    viewModel: TripecViewModel,
    showRenameDialog: MutableState<Boolean>,
    showDeleteDialog: MutableState<Boolean>,
) {
    trip?.let { currentTrip ->
        IconButton(onClick = ToggleHideAddressesAction(viewModel, currentTrip)) {
            TopBarIconContent(currentTrip)
        }

        // More menu
        val showMenu = remember { mutableStateOf(false) }
        // Remembered so recompositions keep one callback instance wrapping the same showMenu
        // state.
        val toggleMenu: () -> Unit = remember { TopBarMenuToggle(showMenu) }
        IconButton(onClick = toggleMenu) {
            TopBarMenuIcon()
        }

        DropdownMenu(
            expanded = showMenu.value,
            onDismissRequest = remember { TopBarMenuDismiss(showMenu) },
        ) {
            // The menu content gets showMenu along with the rename and delete dialog flags that
            // the caller owns.
            TopBarMenuContent(showMenu, showRenameDialog, showDeleteDialog)
        }
    }
}
