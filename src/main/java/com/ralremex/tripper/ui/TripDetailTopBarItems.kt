/*
 * Supplies the trip detail top bar's pieces: an address visibility toggle and its icon, handlers
 * that open or close the overflow menu, and the menu's rename and delete entries. The handlers are
 * classes implementing () -> Unit, so their instances can be passed wherever a click lambda is
 * expected. They only change MutableState flags that the caller owns.
 */
package com.ralremex.tripper.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ralremex.tripper.api.Trip

/**
 * The top bar's direct action on the trip: shows or hides its start and end addresses.
 */
internal class ToggleHideAddressesAction(
    private val viewModel: TripecViewModel,
    private val trip: Trip
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleHideAddresses(trip)
    }
}

@Composable
internal fun TopBarIconContent(trip: Trip) {
    // The icon shows the current state, while the description names what a click would do: hidden
    // addresses show VisibilityOff, described as showing them.
    if (trip.hide_addresses) {
        Icon(Icons.Default.VisibilityOff, contentDescription = "Adressen anzeigen")
    } else {
        Icon(Icons.Default.Visibility, contentDescription = "Adressen verbergen")
    }
}

internal class TopBarMenuToggle(private val showMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Flips the flag, so one handler both opens and closes the menu.
        showMenu.value = !showMenu.value
    }
}

internal class TopBarMenuDismiss(private val showMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showMenu.value = false
    }
}

@Composable
internal fun TopBarMenuIcon() {
    Icon(Icons.Default.MoreVert, contentDescription = "Mehr")
}

// Each entry closes the menu and opens its dialog.
@Composable
internal fun ColumnScope.TopBarMenuContent(
    showMenu: MutableState<Boolean>,
    showRenameDialog: MutableState<Boolean>,
    showDeleteDialog: MutableState<Boolean>
) {
    DropdownMenuItem(text = { Text("Umbenennen") }, onClick = {
        showMenu.value = false
        showRenameDialog.value = true
    })
    DropdownMenuItem(text = { Text("Löschen") }, onClick = {
        showMenu.value = false
        showDeleteDialog.value = true
    })
}
