// Stand-in for Google Play services' fused location client: hands each request on to the GPS
// provider of android.location.LocationManager (see LocationServices.kt).
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FusedLocationProviderClient(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    /** Throws SecurityException without a location permission, as the real client does. */
    val lastLocation: Task<Location?>
        get() = Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER))

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void?> {
        val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        // Only GPS fixes arrive here, and priority and intervalMillis are ignored, unlike the real
        // client, which chooses providers and pacing from the whole request.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.minUpdateIntervalMillis, 0f, listener, looper)
        listeners.put(callback, listener)?.let { manager.removeUpdates(it) }
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void?> {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
        return Tasks.forResult(null)
    }
}
