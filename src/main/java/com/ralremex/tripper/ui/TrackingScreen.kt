/*
 * Shows a trip while it is being recorded: a map with the route line, start and end markers, live
 * figures for distance, elapsed time and average speed, and controls that send intents to
 * TrackingService. The screen keeps its data in remembered state holders and hands the holders
 * themselves to a receiver registered for three broadcast actions, so whatever that receiver
 * writes causes a recomposition. When the screen appears, one effect asks for the last known
 * location, requests the service's status and then ticks a local clock once per second. The
 * AndroidView update block copies pathPoints and lastPoint onto the map, and the stop, discard and
 * finish controls hand off to callbacks and the view model. An error from the view model adds a
 * card with its own finish button.
 */
package com.ralremex.tripper.ui

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Paint
import android.view.MotionEvent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.ralremex.tripper.service.TrackingService
import kotlinx.coroutines.delay
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import android.graphics.Color as AndroidColor

@Composable
fun TrackingScreen(
    onFinished: () -> Unit,
    onStopService: () -> Unit,
    onDiscardService: () -> Unit,
    viewModel: TripecViewModel = viewModel()
) {
    // The states are handed to the receiver, which fills them from the service's broadcasts.
    val distanceState = remember { mutableDoubleStateOf(0.0) }
    // Reading through the delegate makes this composition subscribe to the holder, so each write
    // the receiver makes to distanceState causes a redraw.
    val distance by distanceState
    val startTimeState = remember { mutableLongStateOf(0L) }
    val startTime by startTimeState
    // Starts at the current time rather than 0, but the time label still shows "00:00" until
    // startTime becomes positive.
    val currentTimeState = remember { mutableLongStateOf(System.currentTimeMillis()) }
    var currentTime by currentTimeState
    val avgSpeedState = remember { mutableDoubleStateOf(0.0) }
    val avgSpeed by avgSpeedState
    val isPausedState = remember { mutableStateOf(false) }
    val isPaused by isPausedState
    val showDiscardDialogState = remember { mutableStateOf(false) }
    var showDiscardDialog by showDiscardDialogState
    val context = LocalContext.current
    val error by viewModel.error.collectAsState()
    val isStoppingState = remember { mutableStateOf(false) }
    var isStopping by isStoppingState
    
    // Liste für die Koordinaten (für die Linie)
    val pathPoints = remember { mutableStateListOf<GeoPoint>() }
    // The same holder goes to both the location callback and the receiver, and the map animates to
    // whatever point it holds while following is on.
    val lastPointState = remember { mutableStateOf<GeoPoint?>(null) }
    val lastPoint by lastPointState
    
    // Für Live-Zentrierung
    val fusedLocationClient: FusedLocationProviderClient = remember { LocationServices.getFusedLocationProviderClient(context) }
    
    // Track if the user has manually moved the map to disable automatic centering
    var isFollowingUser by remember { mutableStateOf(true) }

    // Initiale Position holen (optional, um GPS-Fix sofort zu bestätigen)
    LaunchedEffect(Unit) {
        // Asking for the last location without location permission throws SecurityException. The
        // empty catch lets the effect go on to the status request and the timer, so the map keeps
        // its default centre until a point arrives.
        try {
            // The last known fix gives the map a point to centre on before the first TRIP_UPDATE
            // arrives.
            fusedLocationClient.lastLocation.addOnSuccessListener(TrackingScreenLocationCallback(lastPointState))
        } catch (e: SecurityException) { }

        // Pull current status from service when the screen appears
        val statusIntent = Intent(context, TrackingService::class.java).apply { action = TrackingService.ACTION_GET_STATUS }
        // LaunchedEffect(Unit) runs this once each time the screen enters composition, so
        // returning to the screen sends one more status request.
        context.startService(statusIntent)
        
        // Start local timer for duration display
        while (true) {
            // isPaused is a state delegate read on every pass, so the loop sees the current value
            // even though the effect is keyed on Unit. While paused, currentTime stays put and the
            // shown duration stops growing. The loop ends only when leaving composition cancels
            // the effect at delay().
            if (!isPaused) {
                currentTime = System.currentTimeMillis()
            }
            // A one-second step matches the seconds resolution of the time label, because
            // formatDuration only shows whole seconds.
            delay(1000)
        }
    }

    // Receiver für Updates: it saves the finished trip and leaves once that is done.
    // WICHTIG: Der Receiver muss mit RECEIVER_NOT_EXPORTED auf Android 14+ registriert werden
    DisposableEffect(Unit) {
        // The receiver gets the state holders, not their current values, so its writes land in the
        // same objects that this composition reads.
        val receiver = TrackingScreenReceiver(
            pathPoints, viewModel, onFinished, distanceState, isPausedState, startTimeState,
            lastPointState, currentTimeState, avgSpeedState, isStoppingState
        )
        // These action strings must match the ones the service broadcasts exactly. An intent with
        // any other action never reaches the receiver.
        val filter = IntentFilter().apply {
            addAction("TRIP_UPDATE")
            addAction("TRIP_FINISHED")
            addAction("TRIP_DISCARDED")
        }
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        // The last expression of the DisposableEffect block is its dispose result. It gets the
        // same context and receiver that were just registered, which ties the registration to the
        // time the screen spends in composition.
        TrackingScreenReceiverDisposer(context, receiver)
    }

    // weight(1f) lets the map take whatever height the stats and controls below leave free.
    Column(modifier = Modifier.fillMaxSize()) {
        // MAP VIEW (oben - nimmt den verfügbaren Platz ein)
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            AndroidView(
                factory = { ctx ->
                    MapView(ctx).apply {
                        // The factory runs once when the view is created, so these settings and
                        // the single polyline are set up only once. Later changes go through the
                        // update block.
                        setTileSource(TileSourceFactory.MAPNIK)
                        setMultiTouchControls(true)
                        zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
                        setHorizontalMapRepetitionEnabled(false)
                        setVerticalMapRepetitionEnabled(false)
                        // Scrolling is clamped to the tile system's latitude range with a
                        // zero-pixel margin. Together with horizontal and vertical repetition
                        // turned off, this keeps the view on a single copy of the world.
                        setScrollableAreaLimitLatitude(
                            MapView.getTileSystem().maxLatitude,
                            MapView.getTileSystem().minLatitude,
                            0
                        )
                        // A minimum zoom of 3 stops the user from zooming out far enough to show
                        // large empty areas around the unrepeated map.
                        minZoomLevel = 3.0
                        
                        // The map starts at a street-level zoom so that the first animateTo shows
                        // the surroundings in detail.
                        controller.setZoom(17.0)
                        
                        // Initial map center
                        controller.setCenter(GeoPoint(51.1657, 10.4515))
                        
                        // Detect manual move to stop following
                        setOnTouchListener { v, event ->
                            if (event.action == MotionEvent.ACTION_MOVE) {
                                // Only a drag turns following off. A plain tap produces DOWN and
                                // UP events and leaves following on.
                                isFollowingUser = false
                            }
                            v.performClick()
                            // Returning false leaves the event unconsumed, so MapView still pans
                            // and zooms with it.
                            false
                        }
                        
                        // The update block finds this line as the first Polyline among the
                        // overlays, so it must remain the only Polyline overlay.
                        val polyline = Polyline().apply {
                            outlinePaint.color = AndroidColor.parseColor("#007AFF")
                            outlinePaint.strokeWidth = 10f
                            outlinePaint.strokeCap = Paint.Cap.ROUND
                        }
                        overlays.add(polyline)
                    }
                },
                update = { map ->
                    // Map-Updates auf dem Main-Thread (über update block)
                    val polyline = map.overlays.filterIsInstance<Polyline>().firstOrNull()
                    polyline?.setPoints(pathPoints.toList())
                    
                    // Markers management
                    if (pathPoints.isNotEmpty()) {
                        // Start Point (Grün)
                        val startMarker = map.overlays.filterIsInstance<Marker>().find { it.id == "start" } ?: Marker(map).apply {
                            // Later updates find the marker by this id, so it is created and added
                            // only once, on the first update with a non-empty path.
                            id = "start"
                            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                            icon = MapUtils.createMarkerIcon(context.resources, AndroidColor.parseColor("#2ECC71"))
                            map.overlays.add(this)
                        }
                        // For example, with path [A, B, C] the green marker sits on A and the red
                        // one on C. Both move again on every update.
                        startMarker.position = pathPoints.first()
                        
                        // End Point (Rot / Aktuelle Position)
                        val endMarker = map.overlays.filterIsInstance<Marker>().find { it.id == "end" } ?: Marker(map).apply {
                            id = "end"
                            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                            icon = MapUtils.createMarkerIcon(context.resources, AndroidColor.RED)
                            map.overlays.add(this)
                        }
                        // The red marker follows pathPoints.last(), while centring below uses
                        // lastPoint, a separate state.
                        endMarker.position = pathPoints.last()
                    }
                    
                    if (isFollowingUser) {
                        // The update block reads pathPoints, isFollowingUser and lastPoint, so a
                        // change to any of them runs it again. Pressing the re-centre button
                        // therefore animates to lastPoint straight away.
                        lastPoint?.let { map.controller.animateTo(it) }
                    }
                    map.invalidate()
                },
                modifier = Modifier.fillMaxSize()
            )
            
            // "Re-center" Button if not following
            if (!isFollowingUser) {
                // Shown only while following is off. Its click turns following back on.
                SmallFloatingActionButton(
                    onClick = { isFollowingUser = true },
                    modifier = Modifier.padding(16.dp).align(Alignment.BottomEnd),
                    containerColor = MaterialTheme.colorScheme.primaryContainer
                ) {
                    Text("🎯")
                }
            }
            
            // Recording Indicator overlay (floating)
            Card(
                modifier = Modifier
                    .padding(16.dp)
                    .align(Alignment.TopCenter),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.9f)
                )
            ) {
                // The label and colour change only when isPausedState changes, not when the pause
                // button is pressed.
                Text(
                    text = if (isPaused) "Aufzeichnung pausiert" else "Aufzeichnung aktiv",
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    color = if (isPaused) Color.Gray else Color(0xFF34C759),
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }

        // DATA & CONTROLS (unten)
        Column(
            modifier = Modifier
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Stats
            Text("%.2f km".format(distance), fontSize = 48.sp, style = MaterialTheme.typography.headlineLarge)
            // "%.2f" rounds to two decimals using the default locale, so 3.456 shows as "3.46 km",
            // or "3,46 km" on a German-locale device.
            Text("DISTANZ", color = Color.Gray, style = MaterialTheme.typography.labelMedium)
            
            Spacer(modifier = Modifier.height(32.dp))
            
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Integer division leaves whole seconds: a start time of 1000 and a current
                    // time of 66500 give 65, shown as "01:05".
                    val diff = (currentTime - startTime) / 1000
                    // A startTime of 0 is treated as not yet known, which prevents showing the
                    // whole epoch as a duration.
                    Text(if (startTime > 0) formatDuration(diff) else "00:00", style = MaterialTheme.typography.titleLarge)
                    Text("ZEIT", color = Color.Gray, style = MaterialTheme.typography.labelSmall)
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // One decimal in the default locale: 12.34 shows as "12.3 km/h".
                    Text("%.1f km/h".format(avgSpeed), style = MaterialTheme.typography.titleLarge)
                    Text("SCHNITT", color = Color.Gray, style = MaterialTheme.typography.labelSmall)
                }
            }
            
            Spacer(modifier = Modifier.height(48.dp))
            
            // Controls
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // This button sends only the intent. isPaused is not changed here, so the label
                // flips only once isPausedState is updated.
                Button(
                    onClick = {
                        val action = if (isPaused) TrackingService.ACTION_RESUME else TrackingService.ACTION_PAUSE
                        val intent = Intent(context, TrackingService::class.java).apply {
                            this.action = action
                        }
                        context.startService(intent)
                    },
                    modifier = Modifier.weight(1f).height(56.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (isPaused) Color(0xFF34C759) else Color.Gray
                    )
                ) {
                    Text(if (isPaused) "FORTSETZEN" else "PAUSE")
                }

                // Setting isStopping disables both this button and the discard button until the
                // save fails (TrackingScreenFinishCallback clears it) or the screen closes.
                Button(
                    onClick = { 
                        isStopping = true
                        onStopService()
                    },
                    modifier = Modifier.weight(1f).height(56.dp),
                    enabled = !isStopping,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF007AFF))
                ) {
                    // The button stays disabled while this spinner is showing, so a second tap
                    // cannot call onStopService again.
                    if (isStopping) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                color = Color.White
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text("WIRD GESPEICHERT...", color = Color.White, style = MaterialTheme.typography.labelSmall)
                        }
                    } else {
                        Text("BEENDEN", color = Color.White, style = MaterialTheme.typography.titleMedium)
                    }
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            // Verwerfen Button mit Dialog
            TextButton(
                onClick = { showDiscardDialog = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isStopping
            ) {
                // Disabled for as long as the stop button is, so a discard cannot start while a
                // stop is in progress.
                Text("Fahrt verwerfen", color = Color.Gray)
            }

            // Bestätigungs-Dialog
            if (showDiscardDialog) {
                // Tapping outside the dialog and pressing "Abbrechen" use the same kind of action
                // on showDiscardDialogState. Only the confirm button also gets onDiscardService.
                AlertDialog(
                    onDismissRequest = TrackingScreenDismissAction(showDiscardDialogState),
                    confirmButton = {
                        TextButton(
                            onClick = TrackingScreenDiscardAction(onDiscardService, showDiscardDialogState)
                        ) {
                            Text("Ja, verwerfen", color = Color.Red)
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = TrackingScreenDismissAction(showDiscardDialogState)) {
                            Text("Abbrechen")
                        }
                    },
                    title = { Text("Fahrt verwerfen?") },
                    text = { Text("Bist du sicher, dass du diese Fahrt löschen willst? Alle erfassten Daten gehen verloren.") }
                )
            }

            // Error display and Finish button
            if (error != null) {
                // The card appears whenever viewModel.error is non-null, whatever the tracking
                // state is.
                Spacer(modifier = Modifier.height(16.dp))
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFF2C2C2C))
                ) {
                    Column(modifier = Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = "Keine Internetverbindung - um den Trip zu beenden, bitte klicke oben auf \"Beenden\" und danach unten auf Fertig. Danke! :)",
                            color = Color(0xFFFFA500), // Orange for warning
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Spacer(modifier = Modifier.height(12.dp))
                        // This is the only control that hands both viewModel and onFinished to an
                        // action. It gives the user a way to leave when an error is showing.
                        Button(
                            onClick = TrackingScreenFinishAction(viewModel, onFinished),
                            modifier = Modifier.fillMaxWidth().height(48.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF34C759))
                        ) {
                            Text("Fertig")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Splits a count of seconds into hours, minutes and seconds: 3725 becomes 1 h, 2 min, 5 s.
 */
fun formatDuration(seconds: Long): String {
    val h = seconds / 3600
    val m = (seconds % 3600) / 60
    val s = seconds % 60
    // The hours part appears only from one hour up: 3725 gives "01:02:05" and 65 gives "01:05".
    // More than 99 hours simply widens the first field.
    return if (h > 0) {
        "%02d:%02d:%02d".format(h, m, s)
    } else {
        "%02d:%02d".format(m, s)
    }
}
