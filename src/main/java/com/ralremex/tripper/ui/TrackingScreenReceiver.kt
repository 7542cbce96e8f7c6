/*
 * Maps tracking broadcasts onto Compose state shared with the caller. TRIP_UPDATE refreshes
 * distance, pause and start time, rebuilds or extends the route, and recomputes average speed.
 * TRIP_FINISHED passes the trip extras to saveTrip, and TRIP_DISCARDED finishes at once.
 */
package com.ralremex.tripper.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.gson.Gson
import org.osmdroid.util.GeoPoint

internal class TrackingScreenReceiver(
    private val routePoints: SnapshotStateList<GeoPoint>,
    private val viewModel: TripecViewModel,
    private val onFinished: () -> Unit,
    private val distance: MutableDoubleState,
    private val isPaused: MutableState<Boolean>,
    private val startTime: MutableLongState,
    private val lastLocation: MutableState<GeoPoint?>,
    private val currentTime: MutableLongState,
    private val avgSpeed: MutableDoubleState,
    private val isStopping: MutableState<Boolean>
) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or any other action matches no branch and changes nothing.
        when (intent?.action) {
            "TRIP_UPDATE" -> {
                // The float extra is divided by 1000, so 2500 becomes 2.5, and a missing extra
                // gives 0.
                distance.doubleValue = intent.getFloatExtra("distance", 0f) / 1000.0
                isPaused.value = intent.getBooleanExtra("isPaused", false)
                startTime.longValue = intent.getLongExtra("startTime", 0L)

                val routeJson = intent.getStringExtra("route_json")
                if (routeJson != null) {
                    val type = RoutePointsType()
                    val incomingPoints: List<Map<String, Double>> = Gson().fromJson(routeJson, type.type)
                    // The incoming list replaces the whole route instead of being appended to it.
                    routePoints.clear()
                    incomingPoints.forEach {
                        // If a map lacks lat or lng, that coordinate becomes 0.0.
                        routePoints.add(GeoPoint(it["lat"] ?: 0.0, it["lng"] ?: 0.0))
                    }
                    // This becomes null when the incoming list is empty.
                    lastLocation.value = routePoints.lastOrNull()
                } else {
                    // Fallback to individual lat/lng if route_json is missing
                    val lat = intent.getDoubleExtra("lat", 0.0)
                    val lng = intent.getDoubleExtra("lng", 0.0)
                    // A point is taken only when both coordinates are non-zero, so the 0.0
                    // defaults from missing extras are skipped.
                    if (lat != 0.0 && lng != 0.0) {
                        val newPoint = GeoPoint(lat, lng)
                        // A point equal to the current last one is not added again.
                        if (routePoints.isEmpty() || routePoints.last() != newPoint) {
                            routePoints.add(newPoint)
                            lastLocation.value = newPoint
                        }
                    }
                }
                
                // Calculate avg speed roughly
                val activeStartTime = startTime.longValue
                // A start time of 0, which is the default for a missing extra, leaves avgSpeed
                // unchanged.
                if (activeStartTime > 0) {
                    val durationMs = currentTime.longValue - activeStartTime
                    // currentTime is only read here. For example, 1,800,000 ms gives 0.5 h, and a
                    // distance of 5.0 over that gives an average of 10.0.
                    val durationHours = durationMs / (1000.0 * 60.0 * 60.0)
                    if (durationHours > 0) {
                        avgSpeed.doubleValue = distance.doubleValue / durationHours
                    }
                }
            }
            "TRIP_FINISHED" -> {
                // Unlike TRIP_UPDATE, the distance here is passed to saveTrip unscaled.
                val distMeters = intent.getFloatExtra("distance", 0f).toFloat()
                val durSec = intent.getLongExtra("duration", 0L)
                val startTs = intent.getLongExtra("start_time", 0L)
                val endTs = intent.getLongExtra("end_time", 0L)
                val routeJson = intent.getStringExtra("route_json")
                
                // The callback calls onFinished only when the save succeeds and the view model has
                // no error; otherwise it resets isStopping.
                viewModel.saveTrip(
                    distance = distMeters,
                    durationSeconds = durSec,
                    startTime = startTs,
                    endTime = endTs,
                    routeJson = routeJson,
                    onComplete = TrackingScreenFinishCallback(
                        viewModel = viewModel,
                        onFinished = onFinished,
                        isStopping = isStopping
                    )
                )
            }
            "TRIP_DISCARDED" -> {
                onFinished()
            }
        }
    }
}
