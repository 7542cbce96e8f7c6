/*
 * Click callback that passes the captured trip to the view model's toggleFeed method.
 */
package com.ralremex.tripper.ui

import com.ralremex.tripper.api.Trip

internal class ToggleFeedAction(
    private val viewModel: TripecViewModel,
    private val trip: Trip,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleFeed(trip)
    }
}
