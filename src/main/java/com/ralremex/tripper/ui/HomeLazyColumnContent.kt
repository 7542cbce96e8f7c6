/*
 * Fills a LazyListScope with the home screen's items, reading each State value when invoked: fixed
 * items in order, a start-trip item while tracking, then a loading item or up to five trip rows.
 */
package com.ralremex.tripper.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import com.ralremex.tripper.api.Trip

internal class HomeLazyColumnContent(
    private val isTrackingState: State<Boolean>,
    private val onStartTrip: () -> Unit,
    private val onNavigateToDetail: (Int) -> Unit,
    private val tripsState: State<List<Trip>>,
    private val tokenState: State<String>,
    private val onNavigateToHistory: () -> Unit,
    private val isLoadingState: State<Boolean>
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item { HomeTitleContent() }
        if (this.isTrackingState.value) {
            lazyColumn.item { StartTripContent(onStartTrip) }
        }
        lazyColumn.item { TripListHeaderContent(onNavigateToDetail, tripsState, tokenState) }
        lazyColumn.item { TripsSectionContent(tripsState) }
        lazyColumn.item { HistoryButtonContent(onNavigateToHistory) }
        // While the first load is still running there is nothing to list yet
        if (this.isLoadingState.value && this.tripsState.value.isEmpty()) {
            lazyColumn.item { HomeLoadingContent() }
            // Returning here skips only the trip rows, because the title, header, trips section
            // and history button were already added above.
            return
        }
        // Only the first five trips are listed here
        val items: List<Trip> = this.tripsState.value.take(5)
        val contentType: (Trip) -> Any? = { null }
        // Null keys leave rows keyed by position, and every row gets the same null content type.
        lazyColumn.items(items.size, null, { index: Int -> contentType(items[index]) }) { index -> TripItemContent(items, index, onNavigateToDetail) }
    }
}
