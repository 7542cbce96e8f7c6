/*
 * Click handler that writes its captured trip into the shared tripToDelete state; it deletes
 * nothing itself.
 */
package com.ralremex.tripper.ui

import androidx.compose.runtime.MutableState

import com.ralremex.tripper.api.Trip

internal class DeleteTripRequestAction(
        private val trip: Trip,
        private val tripToDelete: MutableState<Trip?>
) : Function0<Unit> {
    public override fun invoke() {
        this.tripToDelete.value = this.trip
    }
}
