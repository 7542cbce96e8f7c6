// Stand-in for Google Play services' location API (com.google.android.gms:play-services-location),
// which needs the Play services app that Robolectric and this host lack. Only the members the app
// calls; the fixes come from android.location.LocationManager, which Robolectric can feed.
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        FusedLocationProviderClient(context)
}
