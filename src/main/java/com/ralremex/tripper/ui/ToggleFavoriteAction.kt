/*
 * Click handler bound to one trip that passes it to the view model's toggleFavorite.
 */
package com.ralremex.tripper.ui

import com.ralremex.tripper.api.Trip

internal class ToggleFavoriteAction(
        private val viewModel: TripecViewModel,
        private val trip: Trip
) : Function0<Unit> {
    public override fun invoke() {
        viewModel.toggleFavorite(this.trip)
    }
}
