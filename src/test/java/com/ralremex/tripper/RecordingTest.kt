/*
 * Tests trip recording under Robolectric. feedLocation injects GPS fixes through the shadow
 * LocationManager. deliverStartedServices plays the system's part by handing each startService
 * intent to a TrackingService controller, so UI clicks reach the service. RecordingTest goes
 * through MainActivity, while TrackingServiceTest builds the service directly and checks the
 * broadcasts it sends and the preferences it keeps under PREFS_NAME.
 */
package com.ralremex.tripper

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralremex.tripper.service.TrackingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polyline

/**
 * Counts fixes over the whole test run and is never reset, so fix times keep rising across tests.
 */
private var fixes = 0L

/**
 * Feeds a GPS fix, as the device's location provider would, and delivers it. Each fix is dated 10 s
 * after the one before, past the request's minimum interval.
 */
fun feedLocation(lat: Double, lng: Double) {
    val app = ApplicationProvider.getApplicationContext<Application>()
    val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    fixes++
    shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lng
        // Both clocks move on by fixes × 10 s, where 10_000_000_000 ns is 10 s, so the third fix
        // is dated 30 s past the current clocks.
        time = System.currentTimeMillis() + fixes * 10_000
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() + fixes * 10_000_000_000
    })
    // Runs the queued main-thread work, which is where the location listeners get the fix.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Hands the intents the app sent with startService to the service, as the system would. */
fun deliverStartedServices(service: ServiceController<TrackingService>?): ServiceController<TrackingService>? {
    val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
    var controller = service
    while (true) {
        // Drains the queue of started-service intents. It returns the controller unchanged, or
        // null if none was given and nothing was started.
        val intent = app.nextStartedService ?: return controller
        // The service is built and created on the first intent only, and later intents reuse the
        // same instance.
        controller = (controller ?: Robolectric.buildService(TrackingService::class.java).create()).withIntent(intent).startCommand(0, 1)
    }
}

@RunWith(AndroidJUnit4::class)
class RecordingTest {
    private val session = Session()
    @get:Rule(order = 0) val backend = Backend
    @get:Rule(order = 1) val signIn = session
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    /** Starts a trip from home; the returned service has the start and the first fix. */
    private fun startTrip(): ServiceController<TrackingService> {
        // The permission is granted before the click, so starting the trip has fine location.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        compose.waitForText("Start Trip")
        compose.onNodeWithText("Start Trip", useUnmergedTree = true).performClick()
        compose.waitForText("Aufzeichnung aktiv")
        // The click must have started the service, hence the !!.
        val service = deliverStartedServices(null)!!
        feedLocation(52.5200, 13.4050)
        return service
    }

    @Test
    fun recordedTripIsSavedAndUploaded() {
        val service = startTrip()
        compose.onNodeWithText("PAUSE").performClick()
        deliverStartedServices(service)
        compose.waitForText("Aufzeichnung pausiert")
        compose.onNodeWithText("FORTSETZEN").performClick()
        deliverStartedServices(service)
        compose.waitForText("Aufzeichnung aktiv")
        // 0.009° of latitude north of the first fix is about 1.00 km, which the screen then shows.
        feedLocation(52.5290, 13.4050)
        compose.waitForText("1.00 km")

        compose.onNodeWithText("BEENDEN").performClick()
        deliverStartedServices(service)
        compose.waitForText("Start Trip")
        val saved = Backend.server.tripsOf(session.email).single()
        assertEquals(1.0, saved["distance_km"].asDouble, 0.01)
        // The end point is the last fix.
        assertEquals(52.5290, saved["end_latitude"].asDouble, 1e-6)
    }

    @Test
    fun trackingScreenShowsTheWholePathAgainAfterLeaving() {
        val service = startTrip()
        feedLocation(52.5290, 13.4050)
        // Back leaves the tracking screen while the service keeps recording.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForText("Start Trip")
        compose.onNodeWithText("Start Trip", useUnmergedTree = true).performClick()
        compose.waitForText("Aufzeichnung aktiv")
        // The screen, new again, asks the service for its state, the route among it.
        deliverStartedServices(service)
        compose.waitForText("1.00 km")
        // Walks the view tree level by level from the decor view, stopping at the first empty
        // level, and takes the one MapView.
        val map = generateSequence(listOf<View>(compose.activity.window.decorView)) { views -> views.flatMap { (it as? ViewGroup)?.children.orEmpty() }.ifEmpty { null } }
            .flatten().filterIsInstance<MapView>().single()
        // The polyline holds both fixes in order, including the one from before leaving.
        assertEquals(listOf(52.5200, 52.5290), map.overlays.filterIsInstance<Polyline>().single().actualPoints.map { it.latitude })
    }

    @Test
    fun discardedTripIsDroppedAfterItsDialog() {
        val service = startTrip()
        compose.onNodeWithText("Fahrt verwerfen").performClick()
        compose.onNodeWithText("Ja, verwerfen").performClick()
        deliverStartedServices(service)
        // Nothing was saved, and the recording preferences are emptied.
        compose.waitForText("Recent trips (0)")
        assertTrue(ApplicationProvider.getApplicationContext<Application>()
            .getSharedPreferences(TrackingService.PREFS_NAME, Context.MODE_PRIVATE).all.isEmpty())
    }
}

/** The service alone, driven as the system and its notification would drive it. */
@RunWith(AndroidJUnit4::class)
class TrackingServiceTest {
    @get:Rule val backend = Backend
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val broadcasts = mutableListOf<Intent>()

    private fun startedService(): ServiceController<TrackingService> {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Records every update, finish and discard broadcast, and RECEIVER_NOT_EXPORTED limits the
        // receiver to this app.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) { broadcasts += intent }
        }, IntentFilter().apply { addAction("TRIP_UPDATE"); addAction("TRIP_FINISHED"); addAction("TRIP_DISCARDED") }, Context.RECEIVER_NOT_EXPORTED)
        // Built with ACTION_START and started as the first command.
        return Robolectric.buildService(TrackingService::class.java, Intent(app, TrackingService::class.java).setAction("ACTION_START"))
            .create().startCommand(0, 1)
    }

    private fun notificationAction(title: String): Intent {
        val manager = app.getSystemService(NotificationManager::class.java)
        // The newest notification holds the current Pause or Fortsetzen action.
        val notification = shadowOf(manager).allNotifications.last()
        val action = notification.actions.single { it.title == title }
        // The shadow of the action's PendingIntent yields the intent it wraps, which is then
        // delivered as a start command.
        return shadowOf(action.actionIntent).savedIntent
    }

    @Test
    fun pauseAndResumeFromTheNotification() {
        val service = startedService()
        feedLocation(48.0, 11.0)

        service.withIntent(notificationAction("Pause")).startCommand(0, 2)
        shadowOf(Looper.getMainLooper()).idle()
        // A fix 0.1° north while paused must not count, so the last broadcast is paused with
        // distance 0.
        feedLocation(48.1, 11.0)
        assertTrue(broadcasts.last().getBooleanExtra("isPaused", false))
        assertEquals(0f, broadcasts.last().getFloatExtra("distance", -1f))

        service.withIntent(notificationAction("Fortsetzen")).startCommand(0, 3)
        feedLocation(48.01, 11.0)
        // The step from 48.0 to 48.01 is about 1110 m, more than the 1000 the assertion asks for.
        assertTrue(broadcasts.last().getFloatExtra("distance", 0f) > 1000f)
    }

    @Test
    fun recreatedServiceKeepsTheRecording() {
        startedService()
        feedLocation(48.0, 11.0)
        feedLocation(48.01, 11.0)

        // The system creates the service anew, for example after the process was killed.
        Robolectric.buildService(TrackingService::class.java, Intent(app, TrackingService::class.java).setAction("ACTION_GET_STATUS"))
            .create().startCommand(0, 1)
        // A fresh instance asked only for its status still reports tracking with both earlier
        // fixes, so the recording outlived the first instance.
        shadowOf(Looper.getMainLooper()).idle()
        val status = broadcasts.last()
        // The status is sent only to this app's package.
        assertEquals(app.packageName, status.`package`)
        assertTrue(status.getBooleanExtra("isTracking", false))
        assertEquals(2, status.getIntExtra("points_count", 0))
        assertTrue(status.getStringExtra("route_json")!!.contains("48.01"))
    }

    @Test
    fun discardDropsTheRecording() {
        val service = startedService()
        feedLocation(48.0, 11.0)
        service.withIntent(Intent(app, TrackingService::class.java).setAction("ACTION_DISCARD")).startCommand(0, 2)
        shadowOf(Looper.getMainLooper()).idle()
        // Discarding ends with a TRIP_DISCARDED broadcast and empty preferences.
        assertEquals("TRIP_DISCARDED", broadcasts.last().action)
        assertTrue(app.getSharedPreferences(TrackingService.PREFS_NAME, Context.MODE_PRIVATE).all.isEmpty())
    }
}
