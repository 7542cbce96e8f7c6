package com.ralremex.tripper.ui

import android.app.Application
import android.location.Geocoder
import androidx.lifecycle.AndroidViewModel
import java.util.Locale

/**
 * Reverse geocoding of one point to a place name: the locality, else the street. Null when the
 * geocoder knows no address there. It blocks, so callers run it off the main thread.
 */
@Suppress("DEPRECATION")
internal fun lookupAddress(viewModel: AndroidViewModel, lat: Double, lng: Double): String? =
    Geocoder(viewModel.getApplication<Application>(), Locale.getDefault())
        .getFromLocation(lat, lng, 1)
        ?.firstOrNull()
        ?.let { it.locality ?: it.thoroughfare }
