package com.ralremex.tripper.ui

import androidx.compose.runtime.MutableState
import com.ralremex.tripper.api.Trip

internal class DeleteTripAction(
    private val trip: Trip?,
    private val viewModel: TripecViewModel,
    private val onBack: () -> Unit,
    private val showDeleteDialogState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // A null trip skips deletion and never calls onBack; otherwise deleteTrip decides when
        // onBack runs.
        trip?.let { viewModel.deleteTrip(it) { onBack() } }
        // The delete dialog is closed whether or not a trip was present.
        showDeleteDialogState.value = false
    }
}
