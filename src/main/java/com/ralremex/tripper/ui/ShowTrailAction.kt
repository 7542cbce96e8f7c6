package com.ralremex.tripper.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Switches the map back to the whole trail; the cleared center is recomputed from the route.
 */
internal class ShowTrailAction(
    private val mapFocus: MutableState<String>,
    private val zoomLevel: MutableIntState,
    private val mapCenter: MutableState<Pair<Double, Double>?>,
) : () -> Unit {
    override fun invoke() {
        mapFocus.value = "trail"
        // Zoom 0 marks the fitted trail view; ZoomInAction jumps from it to 13.
        zoomLevel.value = 0
        // Null lets centerMapOnRoute compute the bounding-box center again.
        mapCenter.value = null
    }
}
