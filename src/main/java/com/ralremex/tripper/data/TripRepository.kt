/*
 * Keeps trips in a local DAO cache and mirrors changes to the remote API with a bearer header.
 * Readers observe only the DAO flow, so refreshes and saves reach them by writing rows, not
 * through return values. Each saved row carries a synced flag: saveTrip stores it unsynced first,
 * and syncUnsyncedTrips retries the rows still unsynced. Network exceptions are caught, so callers
 * see false or no change rather than a throw.
 */
package com.ralremex.tripper.data

import com.ralremex.tripper.api.Trip
import com.ralremex.tripper.api.TripecApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class TripRepository(
    private val api: TripecApi,
    private val tripDao: TripDao
) {
    fun getTrips(): Flow<List<Trip>> {
        return tripDao.getAllTrips().map { entities ->
            entities.map { it.toTrip() }
        }
    }

    suspend fun refreshTrips(token: String?) {
        try {
            val remoteTrips = api.getTrips("Bearer $token")
            remoteTrips.forEach { trip ->
                // Only trips that already have a server id are cached, each in one row: the row
                // from an earlier refresh is replaced.
                trip.id?.let {
                    tripDao.deleteByRemoteId(it)
                    tripDao.insertTrip(TripEntity.fromTrip(trip, true))
                }
            }
        } catch (e: Exception) {
            // Network error, ignore and use cached
        }
    }

    suspend fun saveTrip(token: String?, trip: Trip): Boolean {
        // Save locally first
        val localId = tripDao.insertTrip(TripEntity.fromTrip(trip, false))

        // Try to sync immediately
        if (token != null) {
            try {
                val response = api.saveTrip("Bearer $token", trip)
                if (response.error == null) {
                    // Mark as synced
                    val entity = tripDao.getUnsyncedTrips().find { it.localId == localId.toInt() }
                    entity?.let { tripDao.updateTrip(it.copy(isSynced = true)) }
                    return true
                }
            } catch (e: Exception) {
                return false
            }
        }
        // False only means the server has not confirmed the save; the local row stays unsynced for
        // syncUnsyncedTrips.
        return false
    }

    suspend fun syncUnsyncedTrips(token: String?) {
        val unsynced = tripDao.getUnsyncedTrips()
        for (entity in unsynced) {
            try {
                val response = api.saveTrip("Bearer $token", entity.toTrip())
                if (response.error == null) {
                    // Rows with an error response or an exception stay unsynced and are retried on
                    // the next call.
                    tripDao.updateTrip(entity.copy(isSynced = true))
                }
            } catch (e: Exception) {
                // Keep unsynced
            }
        }
    }

    suspend fun deleteTrip(token: String?, tripId: Int): Boolean {
        // The cached row is removed before the server call. It stays removed even when the
        // returned result is false.
        tripDao.deleteByRemoteId(tripId)
        return try {
            val response = api.deleteTrip("Bearer $token", tripId)
            response.isSuccessful
        } catch (e: Exception) {
            false
        }
    }
}
