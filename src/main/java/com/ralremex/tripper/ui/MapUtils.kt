/*
 * Turns stored route text into osmdroid GeoPoints and fits a MapView to them. parseRoute accepts
 * raw or Base64-wrapped JSON in several layouts and passes each coordinate pair through
 * createGeoPoint, which drops near-(0,0) pairs, corrects swapped order and rejects out-of-range
 * values. computeBoundingBox turns the points into a box with a minimum size, and performSafeZoom
 * fits the view to that box, waiting for layout when needed and using the view's tag to remember
 * which trip it last fitted. createMarkerIcon stands apart and draws a ringed dot scaled by
 * display density.
 */
package com.ralremex.tripper.ui

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import kotlin.math.abs

object MapUtils {
    fun parseRoute(json: String?): List<GeoPoint> {
        if (json == null || json.isEmpty()) return emptyList()
        val gson = Gson()
        
        // Handle Base64 encoded or raw JSON
        val cleaned = try {
            val trimmed = json.trim()
            // Text starting with [ or { is parsed as JSON as it is; anything else is
            // Base64-decoded, and if decoding throws, the original untrimmed string is parsed
            // instead.
            if (trimmed.startsWith("[") || trimmed.startsWith("{")) {
                trimmed
            } else {
                String(Base64.decode(trimmed, Base64.DEFAULT), Charsets.UTF_8)
            }
        } catch (e: Exception) {
            json
        }

        val points = mutableListOf<GeoPoint>()
        
        try {
            val type = object : TypeToken<List<Any>>() {}.type
            // Gson parses into untyped lists and maps here, and any failure below lands in the
            // catch, which returns an empty list and discards points already gathered.
            val list: List<Any> = gson.fromJson(cleaned, type)
            if (list.isEmpty()) return emptyList()

            // Format 1: Flat Array [lat, lon, lat, lon, ...]
            if (list.firstOrNull() is Number) {
                // Only the first element is checked to choose this layout; values are read in
                // pairs, so an odd trailing value is ignored, e.g. five numbers give pairs at
                // indices 0 and 2.
                for (i in 0 until list.size - 1 step 2) {
                    val p1 = list[i].toString().toDoubleOrNull()
                    val p2 = list[i+1].toString().toDoubleOrNull()
                    if (p1 != null && p2 != null) {
                        createGeoPoint(p1, p2, false)?.let { points.add(it) }
                    }
                }
            } else {
                // Format 2: Array of waypoints [{...}, {...}] or [[...], [...]]
                for (item in list) {
                    when (item) {
                        is Map<*, *> -> {
                            @Suppress("UNCHECKED_CAST")
                            val map = item as Map<String, Any>
                            // The first non-null key wins, and values stored as strings are
                            // accepted because they are parsed through toString.
                            val lat = (map["lat"] ?: map["latitude"] ?: map["latit"] ?: map["y"])?.toString()?.toDoubleOrNull()
                            val lng = (map["lng"] ?: map["longitude"] ?: map["longi"] ?: map["lon"] ?: map["x"])?.toString()?.toDoubleOrNull()
                            if (lat != null && lng != null) {
                                createGeoPoint(lat, lng, true)?.let { points.add(it) }
                            }
                        }
                        is List<*> -> {
                            // Inner lists shorter than two are skipped; entries past the second
                            // are ignored.
                            if (item.size >= 2) {
                                val p1 = item[0]?.toString()?.toDoubleOrNull()
                                val p2 = item[1]?.toString()?.toDoubleOrNull()
                                if (p1 != null && p2 != null) {
                                    createGeoPoint(p1, p2, false)?.let { points.add(it) }
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            return emptyList()
        }

        return points
    }

    /**
     * Helper to create a GeoPoint and swap coordinates if they are reversed
     * (Lat should be -90 to 90, Lng should be -180 to 180)
     */
    private fun createGeoPoint(p1: Double, p2: Double, isNamedKeys: Boolean): GeoPoint? {
        // A pair with both values within 0.001 of zero is treated as missing rather than as a real
        // point.
        if (abs(p1) < 0.001 && abs(p2) < 0.001) return null

        var lat = p1
        var lng = p2

        if (isNamedKeys) {
            // If we are using "lat"/"lng" keys, we trust them IF they are in range.
            // If not, we swap them.
            if (abs(lat) > 90.0 && abs(lng) <= 90.0) {
                val temp = lat
                lat = lng
                lng = temp
            }
        } else {
            // Positional values: assume [lat, lng], but if the first is
            // outside the latitude range it is probably longitude first.
            if (abs(p1) > 90.0) {
                lat = p2
                lng = p1
            } else if (abs(p2) > 90.0) {
                lat = p1
                lng = p2
            }
        }

        // For example [200, 100] is swapped to lat 100, lng 200 and then rejected here, so the
        // caller skips it.
        return if (lat in -90.0..90.0 && lng in -180.0..180.0) {
            GeoPoint(lat, lng)
        } else {
            null
        }
    }

    fun computeBoundingBox(points: List<GeoPoint>): BoundingBox? {
        // Returns null for an empty list, for all points near (0,0), or when building the box
        // throws.
        if (points.isEmpty()) return null
        
        // Filter out points at (0,0) that could skew the box
        val validPoints = points.filter { 
            abs(it.latitude) > 0.001 || abs(it.longitude) > 0.001 
        }
        
        if (validPoints.isEmpty()) return null
        
        return try {
            val box = if (validPoints.size == 1) {
                val p = validPoints[0]
                // A lone point gets a box 0.01 degrees across, centred on it.
                BoundingBox(p.latitude + 0.005, p.longitude + 0.005, p.latitude - 0.005, p.longitude - 0.005)
            } else {
                BoundingBox.fromGeoPoints(validPoints)
            }

            // Ensure the BoundingBox isn't too small
            if (abs(box.latNorth - box.latSouth) < 0.0005 && abs(box.lonEast - box.lonWest) < 0.0005) {
                BoundingBox(box.latNorth + 0.002, box.lonEast + 0.002, box.latSouth - 0.002, box.lonWest - 0.002)
            } else {
                box
            }
        } catch (e: Exception) { null }
    }

    fun createMarkerIcon(resources: Resources, color: Int, sizeDp: Int = 16): Drawable {
        val scale = resources.displayMetrics.density
        // For example 16 dp at density 2.75 gives 44 px; the result is at least 1 px.
        val sizePx = (sizeDp * scale).toInt().coerceAtLeast(1)
        
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint().apply {
            this.color = Color.WHITE
            style = Paint.Style.FILL
            isAntiAlias = true
        }
        
        // Draw white outer circle and colored inner circle
        canvas.drawCircle(sizePx / 2f, sizePx / 2f, sizePx / 2f, paint)
        paint.color = color
        // With 44 px the white disc has radius 22 and the coloured one 17.6, leaving a white ring
        // 4.4 px wide.
        canvas.drawCircle(sizePx / 2f, sizePx / 2f, sizePx * 0.4f, paint)
        
        return BitmapDrawable(resources, bitmap)
    }

    fun performSafeZoom(view: MapView, points: List<GeoPoint>, padding: Int = 100, tripId: Int? = null) {
        if (points.isEmpty()) return
        
        // Only zoom if it's a new trip or if the map hasn't been zoomed in yet
        if (tripId != null && view.tag == tripId && view.zoomLevelDouble > 2.0) return

        val doZoom = {
            val box = computeBoundingBox(points)
            if (box != null && view.width > 0 && view.height > 0) {
                // Initialize or update tag
                if (tripId != null) view.tag = tripId
                
                try {
                    // Stop any existing animations
                    view.controller.stopAnimation(true)
                    
                    // Views 500 px tall or less get half the padding, e.g. 100 becomes 50.
                    val appliedPadding = if (view.height > 500) padding else (padding / 2)
                    view.zoomToBoundingBox(box, false, appliedPadding)
                    
                    // Safety check for extreme zoom out or a single point
                    view.postDelayed({
                        if (view.zoomLevelDouble < 4.0 && points.size > 1) {
                            view.controller.setZoom(12.0)
                            view.controller.setCenter(box.centerWithDateLine)
                        } else if (points.size == 1) {
                            view.controller.setZoom(15.0)
                            view.controller.setCenter(points[0])
                        }
                    }, 500) 
                    
                    view.invalidate()
                } catch (e: Exception) {
                    // If fitting throws, the map falls back to zoom 14 on the first point.
                    view.controller.setCenter(points.first())
                    view.controller.setZoom(14.0)
                    view.invalidate()
                }
            }
        }

        // Before layout, width and height are zero, so the zoom is posted to run later; doZoom
        // checks the size again and does nothing if it is still zero.
        if (view.width > 0 && view.height > 0) {
            doZoom()
        } else {
            view.post { doZoom() }
        }
    }
}
