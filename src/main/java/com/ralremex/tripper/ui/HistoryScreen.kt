/*
 * Shows the user's recorded trips from TripecViewModel as a list, with a loading spinner, an
 * empty-list message, snackbar messages and a confirm dialog before a trip is deleted.
 * HistoryScreen collects the view model's state flows and refreshes the trips once on entry. It
 * passes the trips State and a shared tripToDelete holder to TripListContent, so setting that
 * holder from inside the list opens the dialog here. HistoryTripItem draws one trip as a card with
 * a map image loaded from the server, its name, time and distance, and favourite and delete
 * buttons. It asks the view model for route details when a synced trip has no route yet.
 */
package com.ralremex.tripper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.ralremex.tripper.api.RetrofitClient
import com.ralremex.tripper.api.Trip
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * The material3 opt-in is needed for CenterAlignedTopAppBar; the view model defaults to the
 * instance from the nearest ViewModelStoreOwner.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryScreen(
    onTripClick: (Int) -> Unit,
    viewModel: TripecViewModel = viewModel()
) {
    // The State objects are kept as well as the delegated values because TopAppBarActions and
    // TripListContent receive the State itself rather than a snapshot value.
    val tripsState = viewModel.trips.collectAsState()
    val trips by tripsState
    val isLoadingState = viewModel.isLoading.collectAsState()
    val isLoading by isLoadingState
    val isDeleting by viewModel.isDeleting.collectAsState()
    val isProState = viewModel.isPro.collectAsState()
    val isPro by isProState
    val error by viewModel.error.collectAsState()
    
    // The remembered holder keeps the pending trip across recompositions and is shared with
    // TripListContent; any non-null value makes the confirm dialog below appear.
    val tripToDeleteState = remember { mutableStateOf<Trip?>(null) }
    var tripToDelete by tripToDeleteState
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // Keyed on error, so each new message is shown once. showSnackbar suspends until the snackbar
    // is dismissed or times out, and only then does clearError run. The key then becomes null, so
    // an identical later message starts the effect again; a null error does nothing.
    LaunchedEffect(error) {
        error?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearError()
        }
    }

    // A Unit key runs this once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.refreshTrips()
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("My Trip") },
                actions = {
                    IconButton(
                        onClick = {
                            if (isPro) {
                                // Only pro users refresh by hand; everyone else gets a snackbar.
                                // That needs a coroutine from rememberCoroutineScope because
                                // showSnackbar suspends and onClick is not a coroutine.
                                viewModel.refreshTrips()
                            } else {
                                scope.launch {
                                    snackbarHostState.showSnackbar("Nur für Pro-Nutzer verfügbar.")
                                }
                            }
                        },
                        enabled = !isLoading && trips.isNotEmpty()
                    ) {
                        Icon(Icons.Default.Refresh, contentDescription = "Aktualisieren")
                    }
                    TopAppBarActions(tripsState, viewModel, isLoadingState, isProState, scope, snackbarHostState)
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        if (isLoading && trips.isEmpty()) {
            // The spinner replaces the list only while loading with nothing to show; a refresh
            // with trips already loaded keeps the list on screen.
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else if (trips.isEmpty()) {
            // Reached when not loading and the list is empty.
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("Noch keine Fahrten aufgezeichnet.")
            }
        } else {
            // Both the rows and their click, favourite and delete wiring come from
            // TripListContent, which receives the trips State and the shared tripToDelete holder.
            LazyColumn(
                modifier = Modifier.padding(padding).fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                content = TripListContent(tripsState, onTripClick, viewModel, tripToDeleteState)
            )
        }
    }

    // Confirm Delete Dialog
    if (tripToDelete != null) {
        // Tapping outside the dialog or pressing Abbrechen only clears the pending trip; nothing
        // is deleted.
        AlertDialog(
            onDismissRequest = { tripToDelete = null },
            title = { Text("Fahrt löschen") },
            text = { Text("Möchtest du diese Fahrt wirklich löschen?") },
            confirmButton = {
                Button(
                    onClick = { 
                        tripToDelete?.let { viewModel.deleteTrip(it) }
                        tripToDelete = null 
                    },
                    enabled = !isDeleting,
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Red)
                ) {
                    // Confirming sets tripToDelete to null in the same click, so the dialog leaves
                    // composition at once. The spinner therefore only shows if a deletion is
                    // already running when the dialog opens, and the button stays disabled until
                    // it ends.
                    if (isDeleting) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp))
                    } else {
                        Text("Löschen")
                    }
                }
            },
            dismissButton = {
                TextButton(onClick = { tripToDelete = null }) {
                    Text("Abbrechen")
                }
            }
        )
    }
}

/**
 * The default viewModel() resolves to the same instance as HistoryScreen's when both share an
 * owner, so fetched details and the token come from shared state.
 */
@Composable
fun HistoryTripItem(
    trip: Trip,
    onTripClick: (Int) -> Unit,
    onFavoriteToggle: () -> Unit,
    onDeleteClick: () -> Unit,
    viewModel: TripecViewModel = viewModel()
) {
    
    // Load route details for synced trips that have no route yet
    LaunchedEffect(trip.id) {
        // Keyed on trip.id, so local-only trips (null id) never fetch. A synced trip with a null
        // or blank route_json fetches once per id while composed. A LazyColumn row that scrolls
        // away and back is composed again and fetches again if the route is still blank.
        trip.id?.let { id ->
            if (trip.route_json.isNullOrBlank()) {
                viewModel.fetchTripDetails(id)
            }
        }
    }

    // The server id is preferred over localId. With id=42 and localId=7, onTripClick gets 42; with
    // id null it gets 7; if both are null the click does nothing. The receiver is not told which
    // kind of id it got.
    val onClick = {
        val idToUse = trip.id ?: trip.localId
        if (idToUse != null) {
            onTripClick(idToUse)
        }
    }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column {
            // The box has a fixed height of 150 dp and a solid background, which shows while the
            // map image loads or if it fails.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(150.dp)
                    .background(Color(0xFF1A1B1E))
                    .clip(RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp)),
                contentAlignment = Alignment.TopStart
            ) {
                // Collected inside the item, so a token change recomposes the image request with
                // the new Authorization header.
                val token by viewModel.token.collectAsState()
                val context = LocalContext.current
                // The map URL uses the same id fallback as the click, so a local-only trip asks
                // the server for its localId; the token is sent as a Bearer header on every
                // request.
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data("${RetrofitClient.SERVER_URL}/api/trips/map?id=${trip.id ?: trip.localId}")
                        .addHeader("Authorization", "Bearer $token")
                        .crossfade(true)
                        .build(),
                    contentDescription = "Fahrt Karte",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
            
            Column(modifier = Modifier.padding(16.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The title falls back from custom_name to start_location_name to the
                            // fixed text "Fahrt".
                            Text(
                                text = trip.custom_name ?: trip.start_location_name ?: "Fahrt",
                                style = MaterialTheme.typography.titleMedium
                            )
                            if (trip.is_favorite) {
                                Icon(
                                    imageVector = Icons.Default.Favorite,
                                    contentDescription = "Favorit",
                                    modifier = Modifier.padding(start = 4.dp).size(16.dp),
                                    tint = Color.Red
                                )
                            }
                            // Trips without a server id are only stored locally
                            if (trip.id == null) {
                                // A "Lokal" badge marks trips without a server id.
                                Surface(
                                    modifier = Modifier.padding(start = 8.dp),
                                    shape = MaterialTheme.shapes.extraSmall,
                                    color = MaterialTheme.colorScheme.tertiaryContainer
                                ) {
                                    Text(
                                        text = "Lokal",
                                        modifier = Modifier.padding(horizontal = 4.dp),
                                        style = MaterialTheme.typography.labelSmall
                                    )
                                }
                            }
                        }
                        // Formatted with one decimal in the device locale, e.g. 12.345 becomes
                        // "12.3 km" in an English locale and "12,3 km" in a German one.
                        val distanceStr = String.format(Locale.getDefault(), "%.1f km", trip.distance_km)
                        Text(
                            text = "${trip.start_time} • $distanceStr",
                            style = MaterialTheme.typography.bodySmall,
                            color = Color.Gray
                        )
                    }
                    Row {
                        // Only synced trips get a favourite toggle.
                        if (trip.id != null) {
                            IconButton(onClick = onFavoriteToggle) {
                                Icon(
                                    imageVector = if (trip.is_favorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                                    contentDescription = "Favorit",
                                    tint = if (trip.is_favorite) Color.Red else Color.Gray
                                )
                            }
                        }
                        // The delete button is shown for every trip and calls onDeleteClick
                        // directly; any confirmation depends on what the caller passes in.
                        IconButton(onClick = onDeleteClick) {
                            Icon(Icons.Default.Delete, contentDescription = "Löschen")
                        }
                    }
                }
            }
        }
    }
}
