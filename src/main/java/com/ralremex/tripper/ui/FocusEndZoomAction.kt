/*
 * Click callback that sets map focus to "end", which centerMapOnRoute reads to center on the last
 * route point, and sets zoom to 16.
 */
package com.ralremex.tripper.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class FocusEndZoomAction(
    private val mapFocus: MutableState<String>,
    private val zoomLevel: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        mapFocus.value = "end"
        zoomLevel.value = 16
    }
}
