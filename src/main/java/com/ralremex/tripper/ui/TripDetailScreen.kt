/*
 * Shows one trip's detail screen. It looks the trip up in the view model's trip list and fetches
 * fresh details for a synced trip. It recentres the map when the focus or the route changes, and
 * turns view-model errors into snackbars. The top bar holds back, the trip actions and share, and
 * the body shows either a not-found text or the detail card with the map states. The rename and
 * delete dialogs follow two boolean states that the top bar actions set, and formatDurationDetail
 * turns seconds into hours and minutes.
 */
package com.ralremex.tripper.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * The trip detail, opened with a trip's server id or, while it is not synced, its local id.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TripDetailScreen(tripId: Int, onBack: () -> Unit, viewModel: TripecViewModel) {
    // Collecting the flows as state makes the screen recompose whenever the trip list or the error
    // changes, so the lookup below always runs on the latest list.
    val trips by viewModel.trips.collectAsState()
    val error by viewModel.error.collectAsState()
    // A server id is tried first, then a trip without a server id whose localId matches. For
    // tripId 7, a synced trip with id 7 wins over an unsynced one with localId 7. Null means
    // neither exists, for example after the trip was deleted.
    val trip = trips.find { it.id == tripId } ?: trips.find { it.id == null && it.localId == tripId }
    // The dialog, zoom, focus and centre states are remembered, so they survive recomposition but
    // start afresh each time the screen enters composition.
    val showRenameDialog = remember { mutableStateOf(false) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    val zoomLevel = remember { mutableIntStateOf(0) }
    val mapFocus = remember { mutableStateOf("trail") }
    val mapCenter = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current

    // Only a synced trip can be fetched from the server.
    LaunchedEffect(trip?.id) {
        // The key is the server id, so the fetch runs once per id and runs again when an unsynced
        // trip gains an id after syncing.
        trip?.id?.let { viewModel.fetchTripDetails(it) }
    }
    // Restarts whenever the focus or the stored route text changes, parsing the route again and
    // handing it with both states to centerMapOnRoute.
    LaunchedEffect(mapFocus.value, trip?.route_json) {
        trip?.let { centerMapOnRoute(MapUtils.parseRoute(it.route_json), mapFocus, mapCenter) }
    }
    // showSnackbar suspends until the message is dismissed or times out, so clearError only runs
    // afterwards. A new error value cancels this run and starts over with the new message.
    LaunchedEffect(error) {
        error?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearError()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Fahrt") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
                    }
                },
                actions = {
                    TripDetailTopBarActions(trip, viewModel, showRenameDialog, showDeleteDialog)
                    trip?.let {
                        // Sharing is only offered once a trip was found, since the handler is
                        // built from it.
                        IconButton(onClick = ShareTripAction(context, it)) {
                            Icon(Icons.Default.Share, contentDescription = "Teilen")
                        }
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState())) {
            // A null trip still gets the scaffold and top bar, so the back button keeps working.
            if (trip == null) {
                Text("Fahrt nicht gefunden.", modifier = Modifier.padding(16.dp))
            } else {
                // The modifier fixes the map at 240 dp high with rounded corners, and the card
                // shares the screen's zoom, focus and centre states.
                TripDetailCardContent(
                    trip,
                    Modifier.fillMaxWidth().height(240.dp).clip(RoundedCornerShape(12.dp)),
                    viewModel, zoomLevel, mapFocus, mapCenter, context
                )
            }
        }
    }

    if (showRenameDialog.value && trip != null) {
        // Remembered inside the if, the field starts from the custom name, else the start location
        // name, else empty text, each time the dialog opens. It keeps the user's edits while the
        // dialog stays open.
        var newName by remember { mutableStateOf(trip.custom_name ?: trip.start_location_name ?: "") }
        AlertDialog(
            onDismissRequest = { showRenameDialog.value = false },
            title = { Text("Fahrt umbenennen") },
            text = { OutlinedTextField(value = newName, onValueChange = { newName = it }, label = { Text("Name") }) },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.renameTrip(trip, newName)
                    showRenameDialog.value = false
                }) { Text("Speichern") }
            },
            dismissButton = { TextButton(onClick = { showRenameDialog.value = false }) { Text("Abbrechen") } }
        )
    }

    // Confirming hands the trip, onBack and the dialog state to DeleteTripAction, while dismissing
    // only clears the flag.
    if (showDeleteDialog.value) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog.value = false },
            title = { Text("Fahrt löschen") },
            text = { Text("Möchtest du diese Fahrt wirklich löschen?") },
            confirmButton = {
                TextButton(onClick = DeleteTripAction(trip, viewModel, onBack, showDeleteDialog)) {
                    Text("Löschen", color = Color.Red)
                }
            },
            dismissButton = { TextButton(onClick = { showDeleteDialog.value = false }) { Text("Abbrechen") } }
        )
    }
}

@Composable
internal fun FocusButton(isSelected: Boolean, icon: ImageVector, onClick: () -> Unit) {
    // The selected button fills with the theme's primary colour and the others stay transparent.
    // The icon is white either way and has no content description.
    FilledIconButton(
        onClick = onClick,
        modifier = Modifier.size(36.dp),
        colors = IconButtonDefaults.filledIconButtonColors(
            containerColor = if (isSelected) MaterialTheme.colorScheme.primary else Color.Transparent,
            contentColor = Color.White
        )
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
    }
}

@Composable
internal fun AddressRow(icon: ImageVector, label: String, address: String, onClick: () -> Unit) {
    // Only the icon is clickable, and the label doubles as its content description.
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onClick) {
            Icon(icon, contentDescription = label, tint = MaterialTheme.colorScheme.primary)
        }
        Spacer(modifier = Modifier.width(4.dp))
        Column {
            Text(label, color = Color.Gray, style = MaterialTheme.typography.labelSmall)
            Text(address, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
internal fun DetailItem(label: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The value is shown above its smaller grey label.
        Text(value, style = MaterialTheme.typography.titleMedium)
        Text(label, color = Color.Gray, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * For example, 125 gives "2 min" and 3725 gives "1 h 2 min".
 */
internal fun formatDurationDetail(seconds: Long): String {
    // Hours and minutes are truncated and leftover seconds are dropped, so 3600 gives "1 h 0 min"
    // and 59 gives "0 min".
    val h = seconds / 3600
    val m = (seconds % 3600) / 60
    return if (h > 0) "$h h $m min" else "$m min"
}
