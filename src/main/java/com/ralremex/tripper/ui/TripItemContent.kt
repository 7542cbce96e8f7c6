/*
 * Renders one trip row by index, giving HistoryTripItem a favorite toggle and a delete-request
 * handler bound to that trip.
 */
package com.ralremex.tripper.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.ralremex.tripper.api.Trip

@Composable
internal fun LazyItemScope.TripItemContent(
        items: List<Trip>,
        index: Int,
        onTripClick: (Int) -> Unit,
        viewModel: TripecViewModel,
        tripToDelete: MutableState<Trip?>
) {
    val trip: Trip = items.get(index)
    // Keyed on the trip, so the handler is reused across recompositions until this row shows a
    // different trip.
    val onDelete = remember(trip) { DeleteTripRequestAction(trip, tripToDelete) }
    HistoryTripItem(
            trip,
            onTripClick,
            ToggleFavoriteAction(viewModel, trip),
            onDelete,
            viewModel
    )
}
