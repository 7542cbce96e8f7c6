/*
 * Renders the home screen of the trip app as a Scaffold with a Start Trip floating button, a
 * snackbar host and a lazy list whose content comes from HomeLazyColumnContent. HomeScreen turns
 * the view model's flows into Compose State, asks for a trip refresh once on entry, and hands the
 * State objects down rather than their values. The LazyItemScope extension functions supply item
 * bodies: the title, an in-progress row, the last-trip header, a recent-trips count, a history
 * button, a spinner and one row per trip. HomeScreenTripDetails shows a single trip, or a
 * placeholder when there is none.
 */
package com.ralremex.tripper.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralremex.tripper.R
import com.ralremex.tripper.api.Trip
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
fun HomeScreen(
    onStartTrip: () -> Unit,
    onNavigateToProfile: () -> Unit,
    onNavigateToHistory: () -> Unit,
    onNavigateToDetail: (Int) -> Unit,
    viewModel: TripecViewModel = viewModel()
) {
    // Kept as State objects so they can be passed unread to the list content; trips and isTracking
    // are also delegated here because the button's click check reads them.
    val tripsState = viewModel.trips.collectAsState()
    val trips by tripsState
    val isLoadingState = viewModel.isLoading.collectAsState()
    val isTrackingState = viewModel.isTracking.collectAsState()
    val isTracking by isTrackingState
    // Only the floating button reads isPro, so it is delegated straight away.
    val isPro by viewModel.isPro.collectAsState()
    val tokenState = viewModel.token.collectAsState()
    // derivedStateOf maps a null token to an empty string and gives a State<String>; remember
    // keeps the same derived object across recompositions.
    val tokenText = remember { derivedStateOf { tokenState.value.orEmpty() } }
    // Remembered so queued snackbars outlive recomposition; the remembered scope launches them
    // from the click handler.
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // With Unit as key, refreshTrips runs once each time HomeScreen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        viewModel.refreshTrips()
    }
    Scaffold(
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = {
                    if (isTracking || isPro || trips.isEmpty()) {
                        // Reached when a trip is being tracked, the user is Pro, or no trips
                        // exist; a non-Pro user with one saved trip and nothing tracking gets the
                        // snackbar instead.
                        onStartTrip()
                    } else {
                        // Free accounts are pointed to the profile screen to upgrade
                        scope.launch {
                            // showSnackbar suspends until the snackbar is dismissed or its action
                            // tapped, so it must run inside the launched coroutine.
                            val result = snackbarHostState.showSnackbar(
                                message = "Upgrade to Pro to track more trips",
                                actionLabel = "Upgrade"
                            )
                            // Only a tap on "Upgrade" navigates; a timeout or swipe returns
                            // Dismissed and nothing happens.
                            if (result == SnackbarResult.ActionPerformed) {
                                onNavigateToProfile()
                            }
                        }
                    }
                },
                icon = {
                    Icon(
                        imageVector = Icons.Default.PlayArrow,
                        contentDescription = "Start"
                    )
                },
                text = { Text("Start Trip") },
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = Color.White
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            content = HomeLazyColumnContent(
                isTrackingState, onStartTrip, onNavigateToDetail, tripsState, tokenText, onNavigateToHistory, isLoadingState
            )
        )
    }
}

@Composable
internal fun LazyItemScope.HomeTitleContent() {
    // The heading text comes from the app_name string resource.
    Text(
        text = stringResource(R.string.app_name),
        style = MaterialTheme.typography.headlineMedium,
        modifier = Modifier.padding(16.dp)
    )
}

// The Stop Trip button leads back to the running trip through the same callback as Start Trip.
@Composable
internal fun LazyItemScope.StartTripContent(onStartTrip: () -> Unit) {
    Row(modifier = Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the label take the free width and pushes the button to the row's end.
        Text("Trip in progress", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
        TextButton(onClick = onStartTrip) {
            Text("Stop Trip")
        }
    }
}

@Composable
internal fun LazyItemScope.TripListHeaderContent(
    onNavigateToDetail: (Int) -> Unit,
    tripsState: State<List<Trip>>,
    tokenState: State<String>
) {
    // An empty token counts as signed out.
    if (tokenState.value.isEmpty()) {
        Text(text = "Not signed in", modifier = Modifier.padding(16.dp))
    }
    Text("Last trip", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(16.dp))
    // Passes both State objects on, so the trip entry reads current values itself; the "Last trip"
    // heading shows whether or not the user is signed in.
    HomeScreenTripItem(tripsState, tokenState, onNavigateToDetail)
}

@Composable
internal fun LazyItemScope.TripsSectionContent(tripsState: State<List<Trip>>) {
    // Counts the whole trips list, so 12 trips show "Recent trips (12)".
    Text(
        text = "Recent trips (${tripsState.value.size})",
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp)
    )
}

@Composable
internal fun LazyItemScope.HistoryButtonContent(onNavigateToHistory: () -> Unit) {
    TextButton(onClick = onNavigateToHistory, modifier = Modifier.padding(horizontal = 8.dp)) {
        Text("View History")
    }
}

@Composable
internal fun LazyItemScope.HomeLoadingContent() {
    // Shows only a spinner; when it appears is up to the caller of this item.
    CircularProgressIndicator(modifier = Modifier.padding(16.dp))
}

// Unsynced trips have no server id yet and open by their local id.
@Composable
internal fun LazyItemScope.TripItemContent(items: List<Trip>, index: Int, onNavigateToDetail: (Int) -> Unit) {
    // index must lie within items, or this throws IndexOutOfBoundsException.
    val trip = items[index]
    // A click tries id, then localId; a trip with id null and localId 7 opens detail 7, and with
    // both null the click does nothing.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { (trip.id ?: trip.localId)?.let(onNavigateToDetail) }
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        // The title falls back from custom_name to start_location_name to the fixed text "Fahrt".
        Text(trip.custom_name ?: trip.start_location_name ?: "Fahrt", style = MaterialTheme.typography.bodyLarge)
        // The distance uses one decimal in the device locale, so 12.345 shows as "12.3 km", or
        // "12,3 km" where a decimal comma is used.
        Text(
            "${trip.start_time} • ${String.format(Locale.getDefault(), "%.1f km", trip.distance_km)}",
            style = MaterialTheme.typography.bodySmall,
            color = Color.Gray
        )
    }
}

@Composable
internal fun HomeScreenTripDetails(lastTrip: Trip?) {
    Column(modifier = Modifier.padding(8.dp)) {
        // A null trip shows the "No trips yet" placeholder instead of details.
        if (lastTrip == null) {
            Text("No trips yet", style = MaterialTheme.typography.bodyMedium)
        } else {
            Text(lastTrip.custom_name ?: lastTrip.start_location_name ?: "Fahrt", style = MaterialTheme.typography.titleSmall)
            // Unlike the list row, this line shows the duration through formatDuration instead of
            // the start time.
            Text(
                "${String.format(Locale.getDefault(), "%.1f km", lastTrip.distance_km)} • ${formatDuration(lastTrip.duration_seconds)}",
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
