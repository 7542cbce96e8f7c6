package com.ralremex.tripper.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch

@Composable
fun HomeScreen(
    onStartTrip: () -> Unit,
    onNavigateToProfile: () -> Unit,
    onNavigateToHistory: () -> Unit,
    onNavigateToDetail: (Int) -> Unit,
    viewModel: TripecViewModel = viewModel()
) {
    // Each collected state recomposes the screen on every emission, so the click handlers always
    // read current values.
    val trips by viewModel.trips.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val isTracking by viewModel.isTracking.collectAsState()
    val isPro by viewModel.isPro.collectAsState()
    val token by viewModel.token.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so the refresh runs once each time the screen enters composition and not on
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.refreshTrips()
    }
    Scaffold(
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = {
                    if (isTracking || isPro || trips.isEmpty()) {
                        // A free account can start only its first trip or keep a running one
                        // going. The Stop Trip button uses this same callback.
                        onStartTrip()
                    } else {
                        // Free accounts are pointed to the profile screen to upgrade
                        scope.launch {
                            // showSnackbar suspends until the snackbar is dismissed or its action
                            // is tapped, so it has to run in a coroutine and not directly in
                            // onClick.
                            val result = snackbarHostState.showSnackbar(
                                message = "Upgrade to Pro to track more trips",
                                actionLabel = "Upgrade"
                            )
                            // Only the Upgrade action navigates. A timeout or swipe-away leaves
                            // the user on this screen.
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
                .padding(paddingValues)
        ) {
            item {
                Text(
                    text = if (isTracking) "Trip in progress" else "No active trip",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(16.dp)
                )
            }
            if (isTracking) {
                item {
                    TextButton(onClick = onStartTrip) {
                        Text("Stop Trip")
                    }
                }
            }
            // A null token and an empty token both count as signed out.
            if (token.isNullOrEmpty()) {
                item {
                    Text(
                        text = "Not signed in",
                        modifier = Modifier.padding(16.dp)
                    )
                }
            }
            item {
                TextButton(onClick = onNavigateToHistory) {
                    Text("View History")
                }
            }
            // While loading, the spinner replaces the whole trip list, so stale rows are not shown
            // alongside it.
            if (isLoading) {
                item {
                    CircularProgressIndicator(modifier = Modifier.padding(16.dp))
                }
            } else {
                // Each row passes its trip's id to the detail screen. The row text is whatever
                // toString gives for a trip.
                items(trips) { trip ->
                    Text(
                        text = trip.toString(),
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onNavigateToDetail(trip.id) }
                            .padding(16.dp)
                    )
                }
            }
        }
    }
}
