package com.ralremex.tripper.ui

import androidx.compose.runtime.MutableState

internal class TrackingScreenFinishCallback(
    private val viewModel: TripecViewModel,
    private val onFinished: () -> Unit,
    private val isStopping: MutableState<Boolean>
) : (Boolean) -> Unit {

    /**
     * A viewModel error blocks finishing even when success is true.
     */
    override fun invoke(success: Boolean) {
        // Only call onFinished() if the save succeeded without an error.
        // Otherwise, reset isStopping.
        if (success && viewModel.error.value == null) {
            onFinished()
        } else {
            isStopping.value = false
        }
    }
}
