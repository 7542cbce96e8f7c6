/*
 * Maps a list index to the content type of the trip at that index.
 */
package com.ralremex.tripper.ui

import com.ralremex.tripper.api.Trip

internal class TripContentTypeAt(
        private val contentType: Function1<Trip, Any?>,
        private val items: List<Trip>
) : Function1<Int, Any?> {
    public override fun invoke(index: Int): Any? = contentType(this.items.get(index))
}
