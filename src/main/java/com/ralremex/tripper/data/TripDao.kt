/*
 * Reads and writes trips_local_cache: Flow queries re-emit whenever the table changes, while
 * suspend ones run once per call.
 */
package com.ralremex.tripper.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface TripDao {
    @Query("SELECT * FROM trips_local_cache ORDER BY start_time DESC")
    fun getAllTrips(): Flow<List<TripEntity>>

    /**
     * One value is matched against both keys, so a server id finds its row too; if it hits
     * different rows in each column, LIMIT 1 returns only one.
     */
    @Query("SELECT * FROM trips_local_cache WHERE localId = :localId OR remoteId = :localId LIMIT 1")
    suspend fun getTripByLocalId(localId: Long): TripEntity?

    @Query("SELECT * FROM trips_local_cache WHERE isSynced = 0 ORDER BY start_time ASC")
    suspend fun getUnsyncedTrips(): List<TripEntity>

    /**
     * Same rows as getUnsyncedTrips, but observed, so it emits again as trips are added or marked
     * synced.
     */
    @Query("SELECT * FROM trips_local_cache WHERE isSynced = 0 ORDER BY start_time ASC")
    fun getUnsyncedTripsFlow(): Flow<List<TripEntity>>

    /**
     * With localId 0 Room generates a new key, so REPLACE only acts when a nonzero localId is
     * given; returns the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTrip(trip: TripEntity): Long

    /**
     * Matches by the localId primary key only; a row that does not exist is left untouched.
     */
    @Update
    suspend fun updateTrip(trip: TripEntity)

    @Query("DELETE FROM trips_local_cache WHERE remoteId = :remoteId")
    suspend fun deleteByRemoteId(remoteId: Int)

    @Query("DELETE FROM trips_local_cache WHERE localId = :localId")
    suspend fun deleteByLocalId(localId: Int)

    @Query("DELETE FROM trips_local_cache WHERE isSynced = 0")
    suspend fun deleteUnsyncedTrips()
}
