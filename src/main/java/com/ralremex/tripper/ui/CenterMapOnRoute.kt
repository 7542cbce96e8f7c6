package com.ralremex.tripper.ui

import androidx.compose.runtime.MutableState

import org.osmdroid.util.GeoPoint

/**
 * Centers the map on the first or last route point based on the current
 * [mapFocus] setting. When the whole trail is shown and no center is set yet,
 * the center of the route's bounding box is used.
 */
internal fun centerMapOnRoute(
    routePoints: List<GeoPoint>,
    mapFocus: MutableState<String>,
    mapCenter: MutableState<Pair<Double, Double>?>
) {
    // Start and end recenter on every call and override any existing center; an empty route leaves
    // mapCenter untouched.
    if (mapFocus.value == "start" && routePoints.isNotEmpty()) {
        mapCenter.value = Pair(routePoints.first().latitude, routePoints.first().longitude)
    } else if (mapFocus.value == "end" && routePoints.isNotEmpty()) {
        mapCenter.value = Pair(routePoints.last().latitude, routePoints.last().longitude)
    } else if (mapFocus.value == "trail" && routePoints.isNotEmpty() && mapCenter.value == null) {
        // Trail only fills an unset center, so a center cleared by ShowTrailAction is computed
        // once.
        val bb = MapUtils.computeBoundingBox(routePoints)
        // A null box leaves the center unset; centerWithDateLine handles boxes crossing the
        // antimeridian.
        if (bb != null) mapCenter.value = Pair(bb.centerWithDateLine.latitude, bb.centerWithDateLine.longitude)
    }
}
