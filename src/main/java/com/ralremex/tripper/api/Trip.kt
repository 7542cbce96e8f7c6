/*
 * Holds one trip as exchanged with the trips endpoints. Start and end times, distance and duration
 * are required. The ids, speeds, place names, route data, share id and coordinates default to
 * null, and every flag defaults to false, so a partial trip can still be built.
 */
package com.ralremex.tripper.api

data class Trip(
    val id: Int? = null,
    val localId: Int? = null,
    val user_id: Int? = null,
    val user_name: String? = null,
    val start_time: String,
    val end_time: String,
    val distance_km: Double,
    val duration_seconds: Long,
    val avg_speed_kmh: Double? = null,
    val max_speed_kmh: Double? = null,
    val start_location_name: String? = null,
    val end_location_name: String? = null,
    val custom_name: String? = null,
    val is_favorite: Boolean = false,
    val is_published: Boolean = false,
    val is_on_feed: Boolean = false,
    val route_json: String? = null,
    val share_uuid: String? = null,
    val hide_addresses: Boolean = false,
    val start_latitude: Double? = null,
    val start_longitude: Double? = null,
    val end_latitude: Double? = null,
    val end_longitude: Double? = null
)
