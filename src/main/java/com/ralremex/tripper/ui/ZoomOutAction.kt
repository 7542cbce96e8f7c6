/*
 * Zooms out one level, for example from 5 to 4; at 1 or below it sets 0, the level ShowTrailAction
 * uses.
 */
package com.ralremex.tripper.ui

import androidx.compose.runtime.MutableIntState

internal class ZoomOutAction(
    private val zoomLevel: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        if (zoomLevel.value > 1) zoomLevel.value = zoomLevel.value - 1
        else zoomLevel.value = 0
    }
}
