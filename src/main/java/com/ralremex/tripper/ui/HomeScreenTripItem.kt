/*
 * Shows the first trip of a list as a fixed-height card with a server-rendered map image and a
 * details overlay, and opens that trip's detail screen on tap. The trip and the bearer token come
 * from observed states, so a change to either recomposes the card and rebuilds the image request.
 */
package com.ralremex.tripper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.ralremex.tripper.api.RetrofitClient
import com.ralremex.tripper.api.Trip

@Composable
internal fun LazyItemScope.HomeScreenTripItem(
    tripsState: State<List<Trip>>,
    tokenState: State<String>,
    onNavigateToDetail: (Int) -> Unit
) {
    // On an empty list this is null, so the card still renders, with no image and a click that
    // does nothing.
    val lastTrip = tripsState.value.firstOrNull()

    // Click handler is kept across recompositions until the trip or callback changes
    val itemClickCallback: () -> Unit = remember(lastTrip, onNavigateToDetail) {
        { lastTrip?.id?.let(onNavigateToDetail) }
    }

    // The click reaches onNavigateToDetail only when the trip has a non-null id.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .height(240.dp)
            .padding(horizontal = 16.dp)
            .clickable(onClick = itemClickCallback),
        shape = MaterialTheme.shapes.large
    ) {
        // The dark fill shows while the map loads or when there is no trip.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF1A1B1E))
        ) {
            if (lastTrip != null) {
                val context = LocalContext.current
                // Reading tokenState.value here makes a token change rebuild the request with the
                // new Authorization header.
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        // Use id if available, else localId
                        .data("${RetrofitClient.SERVER_URL}/api/trips/map?id=${lastTrip.id ?: lastTrip.localId}")
                        .addHeader("Authorization", "Bearer ${tokenState.value}")
                        .crossfade(true)
                        .build(),
                    contentDescription = "Fahrt Karte",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }

            // The translucent panel at the bottom left keeps the details readable over the map.
            Surface(
                modifier = Modifier
                    .padding(12.dp)
                    .align(Alignment.BottomStart),
                shape = MaterialTheme.shapes.small,
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.8f)
            ) {
                // The trip is passed even when null, so this slot is always composed.
                HomeScreenTripDetails(lastTrip)
            }
        }
    }
}
