/*
 * Click callback that sets map focus to "start", which makes centerMapOnRoute center on the first
 * route point, and sets zoom to 16.
 */
package com.ralremex.tripper.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class FocusStartAction(
    private val mapFocus: MutableState<String>,
    private val zoomLevel: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        mapFocus.value = "start"
        zoomLevel.value = 16
    }
}
