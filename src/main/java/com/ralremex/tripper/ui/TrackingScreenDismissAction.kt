/*
 * Hides the discard dialog when invoked and does nothing else.
 */
package com.ralremex.tripper.ui

import androidx.compose.runtime.MutableState

internal class TrackingScreenDismissAction(
    private val showDiscardDialog: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        showDiscardDialog.value = false
    }
}
