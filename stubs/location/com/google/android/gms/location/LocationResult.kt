// Stand-in for Google Play services' LocationResult (see LocationServices.kt).
package com.google.android.gms.location

import android.location.Location

/**
 * Has no lastLocation, unlike the real class.
 */
class LocationResult(val locations: List<Location>)
