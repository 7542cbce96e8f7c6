/*
 * Builds the lazy list body for the trips: it reads the current list once and hands that same list
 * to every row, so the item count and index lookups agree; rows have no keys and share one null
 * content type.
 */
package com.ralremex.tripper.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.ralremex.tripper.api.Trip

internal fun TripListContent(
        trips: State<List<Trip>>,
        onTripClick: (Int) -> Unit,
        viewModel: TripecViewModel,
        tripToDelete: MutableState<Trip?>
): LazyListScope.() -> Unit = {
    val items: List<Trip> = trips.value
    items(
            items.size,
            null,
            TripContentTypeAt(NullContentType, items)
    ) { index ->
        TripItemContent(items, index, onTripClick, viewModel, tripToDelete)
    }
}
