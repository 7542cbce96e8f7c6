/*
 * Builds the top bar's action buttons from the current trip list. A sync button appears only when
 * some trip lacks an id, and an export button only for pro users with at least one trip. Each
 * click is forwarded to the view model.
 */
package com.ralremex.tripper.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.ralremex.tripper.api.Trip

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun RowScope.TopAppBarActions(
        trips: State<List<Trip>>,
        viewModel: TripecViewModel,
        isLoading: State<Boolean>,
        isPro: State<Boolean>,
        scope: CoroutineScope,
        snackbarHostState: SnackbarHostState
) {
    // Trips without a server id have not been synced yet
    val unsyncedTrips = trips.value.filter {
        it.id == null
    }
    // For example, with three trips where one has a null id, the sync button shows; once all three
    // have ids, it disappears.
    if (unsyncedTrips.isNotEmpty()) {
        IconButton(onClick = SyncUnsyncedTripsAction(viewModel)) {
            SyncIndicatorIcon(isLoading)
        }
    }
    if (isPro.value && trips.value.isNotEmpty()) {
        IconButton(onClick = ExportDataAction(viewModel, scope, snackbarHostState)) {
            Icon(Icons.Default.Share, contentDescription = "Export")
        }
    }
}
