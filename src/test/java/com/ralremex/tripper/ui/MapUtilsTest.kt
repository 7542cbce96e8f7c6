/*
 * Checks that MapUtils.parseRoute reads the same route from several encodings and gives back
 * latitude-first points, and that MapUtils.computeBoundingBox frames those points. It also checks
 * that both skip (0,0) fixes. The runner is AndroidJUnit4, so android.util.Base64 works in this
 * local test.
 */
package com.ralremex.tripper.ui

import android.util.Base64
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint

/** The route parsing and map framing that the trip screens rest on. */
@RunWith(AndroidJUnit4::class)
class MapUtilsTest {
    /**
     * Reduces points to plain (latitude, longitude) number pairs, so each assertion compares only
     * the two coordinates.
     */
    private fun pairs(points: List<GeoPoint>) = points.map { it.latitude to it.longitude }

    @Test
    fun routeFormatsGiveTheSamePoints() {
        val expected = listOf(52.5 to 13.4, 52.6 to 13.5)
        val named = """[{"lat":52.5,"lng":13.4},{"latitude":52.6,"longitude":13.5}]"""
        assertEquals(expected, pairs(MapUtils.parseRoute(named)))
        assertEquals(expected, pairs(MapUtils.parseRoute("[[52.5,13.4],[52.6,13.5]]")))
        // A flat array is read two numbers at a time, so the unpaired trailing 99.0 adds no point.
        assertEquals(expected, pairs(MapUtils.parseRoute("[52.5,13.4,52.6,13.5,99.0]")))
        // The Base64 text of the named-key JSON must decode to the same two points.
        assertEquals(expected, pairs(MapUtils.parseRoute(Base64.encodeToString(named.toByteArray(), Base64.NO_WRAP))))
        // A lone object that is not in an array gives no points.
        assertTrue(MapUtils.parseRoute("""{"lat":52.5}""").isEmpty())
        assertTrue(MapUtils.parseRoute(null).isEmpty())
    }

    @Test
    fun swappedAndZeroCoordinatesAreMendedOrDropped() {
        // Positional values with the longitude first, and named keys past 90 degrees, are swapped.
        assertEquals(listOf(-33.9 to 151.2), pairs(MapUtils.parseRoute("[[151.2,-33.9]]")))
        assertEquals(listOf(-33.9 to 151.2), pairs(MapUtils.parseRoute("""[{"lat":151.2,"lng":-33.9}]""")))
        // (0,0) is a missing fix, and a pair past 90 on both axes fits nowhere.
        assertTrue(MapUtils.parseRoute("[[0.0,0.0],[120.0,100.0]]").isEmpty())
    }

    @Test
    fun boundingBoxFramesTheRoute() {
        // The (0,0) point is left out, so the south edge stays at 52.0 rather than 0.0.
        val box = MapUtils.computeBoundingBox(listOf(GeoPoint(52.0, 13.0), GeoPoint(0.0, 0.0), GeoPoint(53.0, 14.0)))!!
        assertEquals(53.0, box.latNorth, 1e-9)
        assertEquals(52.0, box.latSouth, 1e-9)
        assertEquals(14.0, box.lonEast, 1e-9)
        // A single point gets a box of 0.01 degrees around it.
        val single = MapUtils.computeBoundingBox(listOf(GeoPoint(52.0, 13.0)))!!
        assertEquals(0.01, single.latNorth - single.latSouth, 1e-9)
        // When every point is (0,0), nothing is left to frame, so the result is null.
        assertNull(MapUtils.computeBoundingBox(listOf(GeoPoint(0.0, 0.0))))
    }
}
