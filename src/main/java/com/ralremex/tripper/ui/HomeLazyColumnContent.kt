package com.ralremex.tripper.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import com.ralremex.tripper.api.Trip

/**
 * Each State value is read while the list is built, so a change to any of them rebuilds the items
 * in this order.
 */
internal class HomeLazyColumnContent(
    private val isTrackingActiveDelegate: State<Boolean>,
    private val onStartTrip: () -> Unit,
    private val onNavigateToDetail: (Int) -> Unit,
    private val tripsDelegate: State<List<Trip>>,
    private val tokenDelegate: State<String>,
    private val onNavigateToHistory: () -> Unit,
    private val isLoadingDelegate: State<Boolean>
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        val lazyColumn = scope
        lazyColumn.item { HomeTitleContent() }
        if (this.isTrackingActiveDelegate.value) {
            lazyColumn.item { StartTripContent(onStartTrip) }
        }
        lazyColumn.item { TripListHeaderContent(onNavigateToDetail, tripsDelegate, tokenDelegate) }
        lazyColumn.item { TripsSectionContent(tripsDelegate) }
        lazyColumn.item { HistoryButtonContent(onNavigateToHistory) }
        // While the first load is still running there is nothing to list yet
        if (this.isLoadingDelegate.value && this.tripsDelegate.value.isEmpty()) {
            lazyColumn.item { HomeLoadingContent() }
            // Returning here also leaves out the trip rows. Once any trip has loaded, the list
            // stays visible during later loads.
            return
        }
        // Only the first five trips are listed here
        val items: List<Trip> = this.tripsDelegate.value.take(5)
        // Every trip gets the same null content type, so all rows share one reuse pool.
        val contentType: (Trip) -> Any? = { null }
        // No key is passed, so rows are identified by position. Index runs from 0 to at most 4,
        // and an empty list emits no rows.
        lazyColumn.items(items.size, null, { index: Int -> contentType(items[index]) }) { index -> TripItemContent(items, index, onNavigateToDetail) }
    }
}
