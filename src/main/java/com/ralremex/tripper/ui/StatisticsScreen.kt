package com.ralremex.tripper.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * Figures over all trips the view model holds, local ones included.
 */
@Composable
fun StatisticsScreen(onBackClick: () -> Unit, viewModel: TripecViewModel) {
    val trips by viewModel.trips.collectAsState()
    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        TextButton(onClick = onBackClick) { Text("Zurück") }
        Text("Statistiken", style = MaterialTheme.typography.headlineMedium)
        DetailItem("Fahrten", trips.size.toString())
        DetailItem("Distanz", String.format(Locale.getDefault(), "%.1f km", trips.sumOf { it.distance_km }))
        DetailItem("Dauer", formatDurationDetail(trips.sumOf { it.duration_seconds }))
    }
}
