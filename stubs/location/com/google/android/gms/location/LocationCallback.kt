// Stand-in for Google Play services' LocationCallback (see LocationServices.kt).
package com.google.android.gms.location

/**
 * Lacks onLocationAvailability, which the real class has.
 */
abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult) {}
}
