package com.ralremex.tripper.ui

import com.ralremex.tripper.api.Trip
import com.ralremex.tripper.data.TripEntity

// Prepends unsynced local trips to the server list.
internal fun mergeTrips(unsynced: List<TripEntity>, remote: List<Trip>): List<Trip> =
    unsynced.map { it.toTrip() } + remote
