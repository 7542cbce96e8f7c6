/*
 * Wraps the view model's subscription status fetch as a no-argument callback.
 */
package com.ralremex.tripper.ui

internal class FetchSubscriptionStatusAction(
    private val viewModel: TripecViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.fetchSubscriptionStatus()
    }
}
