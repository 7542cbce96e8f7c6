/*
 * Clears the view model's error, then calls onFinished, in that order.
 */
package com.ralremex.tripper.ui

internal class TrackingScreenFinishAction(
    private val viewModel: TripecViewModel,
    private val onFinished: () -> Unit
) : () -> Unit {

    override fun invoke() {
        viewModel.clearError()
        onFinished()
    }
}
