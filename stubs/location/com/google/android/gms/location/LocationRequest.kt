// Stand-in for Google Play services' LocationRequest (see LocationServices.kt).
package com.google.android.gms.location

class LocationRequest private constructor(val priority: Int, val intervalMillis: Long, val minUpdateIntervalMillis: Long) {
    class Builder(private val priority: Int, private val intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis

        /**
         * No range check here, unlike the real builder, which rejects negative values.
         */
        fun setMinUpdateIntervalMillis(millis: Long): Builder = apply { minUpdateIntervalMillis = millis }

        fun build(): LocationRequest = LocationRequest(priority, intervalMillis, minUpdateIntervalMillis)
    }
}
