package com.ralremex.tripper.ui

import androidx.compose.runtime.MutableIntState

/**
 * Zooms in one step; from the fitted trail view (level 0) it jumps to level 13.
 */
internal class ZoomInAction(
    private val zoomLevel: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        when {
            zoomLevel.value == 0 -> zoomLevel.value = 13
            // 17 is the ceiling; at 17 or above, zooming in does nothing.
            zoomLevel.value < 17 -> zoomLevel.value = zoomLevel.value + 1
        }
    }
}
