/*
 * Click callback that sets map focus to "end", so centerMapOnRoute centers on the last route
 * point, and sets zoom to 16.
 */
package com.ralremex.tripper.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class FocusEndAction(
    private val mapFocus: MutableState<String>,
    private val zoomLevel: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        mapFocus.value = "end"
        zoomLevel.value = 16
    }
}
