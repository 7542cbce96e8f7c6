/*
 * Confirm action for the discard dialog that hides the dialog first, then runs the discard
 * callback.
 */
package com.ralremex.tripper.ui

import androidx.compose.runtime.MutableState

internal class TrackingScreenDiscardAction(
    private val onDiscardService: () -> Unit,
    private val showDiscardDialog: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        showDiscardDialog.value = false
        onDiscardService()
    }
}
