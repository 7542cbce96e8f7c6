package com.ralremex.tripper.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.ralremex.tripper.api.Trip

/**
 * The DAO's ORDER BY start_time depends on this ColumnInfo rename; the other columns keep their
 * property names, as the DAO queries use them.
 */
@Entity(tableName = "trips_local_cache")
data class TripEntity(
    @PrimaryKey(autoGenerate = true) val localId: Int = 0,
    val remoteId: Int? = null,
    @ColumnInfo(name = "start_time") val startTime: String,
    val endTime: String,
    val distanceKm: Double,
    val durationSeconds: Long,
    val avgSpeedKmh: Double?,
    val maxSpeedKmh: Double?,
    val startLocationName: String?,
    val endLocationName: String?,
    val routeJson: String?,
    val shareUuid: String? = null,
    val hideAddresses: Boolean = false,
    val isSynced: Boolean = false
) {
    /**
     * id stays null until remoteId is set; localId carries the row key. isSynced is not carried
     * over.
     */
    fun toTrip(): Trip {
        // Plain field-by-field copy; times and route JSON stay strings, unparsed.
        return Trip(
            id = remoteId,
            localId = localId,
            start_time = startTime,
            end_time = endTime,
            distance_km = distanceKm,
            duration_seconds = durationSeconds,
            avg_speed_kmh = avgSpeedKmh,
            max_speed_kmh = maxSpeedKmh,
            start_location_name = startLocationName,
            end_location_name = endLocationName,
            route_json = routeJson,
            share_uuid = shareUuid,
            hide_addresses = hideAddresses
        )
    }

    companion object {
        /**
         * Trip's localId is dropped and 0 used, so inserting adds a fresh row; isSynced defaults
         * to true unless passed false.
         */
        fun fromTrip(trip: Trip, isSynced: Boolean = true): TripEntity {
            return TripEntity(
                localId = 0,
                remoteId = trip.id,
                startTime = trip.start_time,
                endTime = trip.end_time,
                distanceKm = trip.distance_km,
                durationSeconds = trip.duration_seconds,
                avgSpeedKmh = trip.avg_speed_kmh,
                maxSpeedKmh = trip.max_speed_kmh,
                startLocationName = trip.start_location_name,
                endLocationName = trip.end_location_name,
                routeJson = trip.route_json,
                shareUuid = trip.share_uuid,
                hideAddresses = trip.hide_addresses,
                isSynced = isSynced
            )
        }
    }
}
