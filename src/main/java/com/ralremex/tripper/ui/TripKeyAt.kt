/*
 * Maps a list index to a key computed from the trip at that index.
 */
package com.ralremex.tripper.ui

import com.ralremex.tripper.api.Trip

internal class TripKeyAt(
        private val key: Function1<Any, Any>,
        private val items: List<Trip>
) : Function1<Int, Any> {
    public override fun invoke(index: Int) = key(this.items.get(index))
}
