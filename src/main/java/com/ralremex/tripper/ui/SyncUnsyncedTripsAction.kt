/*
 * Click handler that only forwards to the view model's syncUnsyncedTrips.
 */
package com.ralremex.tripper.ui

internal class SyncUnsyncedTripsAction(private val viewModel: TripecViewModel) : Function0<Unit> {
    public override fun invoke() {
        viewModel.syncUnsyncedTrips()
    }
}
