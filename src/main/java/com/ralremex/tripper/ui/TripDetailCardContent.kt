/*
 * Renders the body of a trip detail card: a title, a server-rendered map image with focus and zoom
 * controls, optional start and destination address rows, distance, duration and average-speed
 * figures, the start time, and a row of action buttons. The map's view state lives in three
 * caller-owned states (zoomLevel, mapFocus, mapCenter). The overlay buttons and address rows hand
 * these states to action objects, and the image URL reads them back, so any change recomposes the
 * card and requests a new map. The bearer token is collected from the view model and sent as a
 * header on every map load. The publish and feed buttons pass the view model and the trip to their
 * action objects.
 */
package com.ralremex.tripper.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Directions
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.TripOrigin
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.ralremex.tripper.api.RetrofitClient
import com.ralremex.tripper.api.Trip
import java.util.Locale

/**
 * Declared as an extension on ColumnScope, so it can only be called from inside a Column's
 * content. mapModifier is the caller's sizing for the map box, and the image fills that box
 * completely.
 */
@Composable
fun ColumnScope.TripDetailCardContent(
    trip: Trip,
    mapModifier: Modifier,
    viewModel: TripecViewModel,
    zoomLevel: MutableIntState,
    mapFocus: MutableState<String>,
    mapCenter: MutableState<Pair<Double, Double>?>,
    context: Context
) {
    Column(modifier = Modifier.padding(16.dp)) {
        // The title falls back from the custom name to the start location name, and then to the
        // literal "Fahrt" when both are null.
        Text(
            trip.custom_name ?: trip.start_location_name ?: "Fahrt",
            color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium
        )
        Spacer(modifier = Modifier.height(12.dp))

        Box(modifier = mapModifier, contentAlignment = Alignment.TopStart) {
            // The token is collected as state here, so a changed token recomposes the box and the
            // image request is rebuilt with the new Authorization header.
            val token by viewModel.token.collectAsState()
            // A zoom of 0 or below omits the z parameter entirely. For example, 14 yields "&z=14",
            // while 0 yields "".
            val zoomParam = if (zoomLevel.intValue > 0) "&z=${zoomLevel.intValue}" else ""
            // A custom focus sends explicit coordinates, otherwise the named focus is sent
            val fParam = if (mapFocus.value == "custom" && mapCenter.value != null) "&lat=${mapCenter.value!!.first}&lng=${mapCenter.value!!.second}" else "&f=${mapFocus.value}"
            // The map id is trip.id when it is non-null, otherwise localId. For example, id 42,
            // zoom 14 and focus "start" request /api/trips/map?id=42&z=14&f=start. A "custom"
            // focus with a null center falls through to "&f=custom".
            AsyncImage(model = ImageRequest.Builder(LocalContext.current).data("${RetrofitClient.SERVER_URL}/api/trips/map?id=${trip.id ?: trip.localId}$zoomParam$fParam").addHeader("Authorization", "Bearer $token").crossfade(true).build(), contentDescription = "Fahrt Karte", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)

            // Translucent pill overlaid on the top-left of the map. Each button is marked selected
            // only when mapFocus equals its exact string ("trail", "start" or "end"), so a
            // "custom" focus leaves none of them selected.
            Row(modifier = Modifier.align(Alignment.TopStart).padding(8.dp).background(Color.Black.copy(alpha = 0.4f), RoundedCornerShape(16.dp)).padding(4.dp), verticalAlignment = Alignment.Top) {
                // Only the trail action receives mapCenter as well as focus and zoom. The start
                // and end actions get only focus and zoom.
                FocusButton(isSelected = mapFocus.value == "trail", icon = Icons.Default.Route, onClick = ShowTrailAction(mapFocus, zoomLevel, mapCenter))
                FocusButton(isSelected = mapFocus.value == "start", icon = Icons.Default.TripOrigin, onClick = FocusStartAction(mapFocus, zoomLevel))
                FocusButton(isSelected = mapFocus.value == "end", icon = Icons.Default.LocationOn, onClick = FocusEndAction(mapFocus, zoomLevel))
            }

            Column(modifier = Modifier.align(Alignment.BottomEnd).padding(8.dp)) {
                // Zoom in and zoom out only receive zoomLevel. The new value reaches the map
                // through the z parameter built above.
                FilledIconButton(onClick = ZoomInAction(zoomLevel), modifier = Modifier.size(40.dp), colors = IconButtonDefaults.filledIconButtonColors(containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.8f))) {
                    Icon(Icons.Default.Add, contentDescription = "Zoom In")
                }
                Spacer(modifier = Modifier.height(4.dp))
                FilledIconButton(onClick = ZoomOutAction(zoomLevel), modifier = Modifier.size(40.dp), colors = IconButtonDefaults.filledIconButtonColors(containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.8f))) {
                    Icon(Icons.Default.Remove, contentDescription = "Zoom Out")
                }
            }
        }
        Spacer(modifier = Modifier.height(16.dp))

        // When hide_addresses is set, both address rows and the divider are skipped entirely, and
        // the figures row follows the map directly.
        if (!trip.hide_addresses) {
            // Tapping an address row hands focus and zoom to its action. A missing location name
            // shows "Unbekannt".
            AddressRow(
                Icons.Default.TripOrigin,
                "Start",
                trip.start_location_name ?: "Unbekannt",
                FocusStartZoomAction(mapFocus, zoomLevel)
            )
            Spacer(modifier = Modifier.height(8.dp))
            AddressRow(
                Icons.Default.LocationOn,
                "Ziel",
                trip.end_location_name ?: "Unbekannt",
                FocusEndZoomAction(mapFocus, zoomLevel)
            )
            Spacer(modifier = Modifier.height(16.dp))
            HorizontalDivider(
                modifier = Modifier.padding(bottom = 16.dp),
                thickness = 0.5.dp,
                color = Color.LightGray
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Uses the device locale, so 12.345 is shown as "12.35 km" in an English locale and as
            // "12,35 km" in a German one.
            DetailItem("Distanz", String.format(Locale.getDefault(), "%.2f km", trip.distance_km))
            DetailItem("Dauer", formatDurationDetail(trip.duration_seconds))
            // A null average speed is shown as "0.0 km/h".
            DetailItem(
                "Schnitt",
                String.format(Locale.getDefault(), "%.1f km/h", trip.avg_speed_kmh ?: 0.0)
            )
        }

        Spacer(modifier = Modifier.height(12.dp))
        // start_time is displayed exactly as the string the trip holds, with no parsing or
        // reformatting.
        Text(trip.start_time, color = Color.Gray, style = MaterialTheme.typography.bodySmall)
        Spacer(modifier = Modifier.height(16.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Builds a navigation URI to the end point, with the start point as origin. Any null
            // coordinate becomes 0.0. The intent is pinned to one maps package and started only if
            // resolveActivity finds a handler, so without that app installed the tap does nothing.
            // It uses the context parameter rather than LocalContext.
            Button(
                onClick = {
                    val sLat = trip.start_latitude ?: 0.0
                    val sLng = trip.start_longitude ?: 0.0
                    val eLat = trip.end_latitude ?: 0.0
                    val eLng = trip.end_longitude ?: 0.0
                    val gmmIntentUri =
                        Uri.parse("google.navigation:q=$eLat,$eLng&origin=$sLat,$sLng")
                    val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                    mapIntent.setPackage("com.google.android.apps.maps")
                    if (mapIntent.resolveActivity(context.packageManager) != null) context.startActivity(
                        mapIntent
                    )
                },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp)
            ) {
                Icon(Icons.Default.Directions, null, modifier = Modifier.size(14.dp))
                Spacer(modifier = Modifier.width(4.dp))
                // maxLines 1 with ellipsis keeps both equally weighted buttons at one line when
                // space is tight.
                Text("Route", maxLines = 1, overflow = TextOverflow.Ellipsis)
            }

            // An unpublished trip offers only publishing. Once is_published is true, this slot
            // switches to the feed toggle.
            if (!trip.is_published) {
                Button(
                    onClick = PublishTripAction(viewModel, trip),
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.secondary)
                ) {
                    Icon(Icons.Default.Public, null, modifier = Modifier.size(14.dp))
                    Spacer(modifier = Modifier.width(4.dp))
                    Text("Veröffentlichen", maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            } else {
                // The label and colour follow is_on_feed: gray with "Aus Feed" while the trip is
                // on the feed, and the tertiary colour with "In Feed" otherwise.
                Button(
                    onClick = ToggleFeedAction(viewModel, trip),
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = if (trip.is_on_feed) Color.Gray else MaterialTheme.colorScheme.tertiary)
                ) {
                    Text(
                        if (trip.is_on_feed) "Aus Feed" else "In Feed",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}
