/*
 * Sets lastLocation from the first non-null fix only; once a value is set, later fixes are
 * ignored, and a null fix does nothing.
 */
package com.ralremex.tripper.ui

import android.location.Location
import androidx.compose.runtime.MutableState
import org.osmdroid.util.GeoPoint

internal class TrackingScreenLocationCallback(
    private val lastLocation: MutableState<GeoPoint?>
) : (Location?) -> Unit {

    override fun invoke(loc: Location?) {
        loc?.let {
            if (lastLocation.value == null) {
                lastLocation.value = GeoPoint(it.latitude, it.longitude)
            }
        }
    }
}
