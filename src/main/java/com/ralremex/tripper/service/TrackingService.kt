/*
 * Records a trip as a foreground service. Start, pause, resume, stop and discard commands arrive
 * as intent actions, and each location fix from the fused provider extends the route and the
 * running distance. Every change is written to private shared preferences, so that onCreate can
 * rebuild the trip after the process is recreated. The fields isTracking, isPaused, startTime,
 * totalDistance and routePoints are the single state every method reads. saveStateToDisk mirrors
 * that state, and clearDiskState wipes it once a trip ends. Progress leaves the service as
 * package-scoped broadcasts: TRIP_UPDATE while recording, TRIP_FINISHED with the full route on
 * stop, and TRIP_DISCARDED on discard.
 */
package com.ralremex.tripper.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Build
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ralremex.tripper.MainActivity

class TrackingService : Service() {
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationCallback: LocationCallback
    
    private var isTracking = false
    private var isPaused = false
    private var startTime: Long = 0
    private var totalDistance = 0f
    /**
     * Ordered fixes of the current trip; the distance is the sum of gaps between consecutive
     * entries, so their order matters. After a restore from disk the entries carry only latitude
     * and longitude.
     */
    private val routePoints = mutableListOf<Location>()
    private var lastPausedTime: Long = 0

    companion object {
        const val ACTION_START = "ACTION_START"
        const val ACTION_PAUSE = "ACTION_PAUSE"
        const val ACTION_RESUME = "ACTION_RESUME"
        const val ACTION_STOP = "ACTION_STOP"
        const val ACTION_DISCARD = "ACTION_DISCARD"
        const val ACTION_GET_STATUS = "ACTION_GET_STATUS"
        const val NOTIFICATION_CHANNEL_ID = "tracking_channel"
        const val NOTIFICATION_ID = 1
        /**
         * One preferences file holds the whole trip, which is why clearDiskState can simply empty
         * every key in it.
         */
        const val PREFS_NAME = "tripec_tracking_prefs"
    }

    override fun onCreate() {
        super.onCreate()
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // A single callback instance is kept so that pause, stop and discard unregister exactly
        // what requestLocationUpdates registered. A batched result is fed to updateTrack point by
        // point, in order.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                for (location in locationResult.locations) {
                    updateTrack(location)
                }
            }
        }

        // Laden des gespeicherten Zustands
        val sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Restores only when a trip was left running; without the flag the service stays idle and
        // waits for ACTION_START.
        if (sharedPrefs.getBoolean("isTracking", false)) {
            isTracking = true
            isPaused = sharedPrefs.getBoolean("isPaused", false)
            // The current time is only a fallback for a missing key; saveStateToDisk always writes
            // startTime together with the flag.
            startTime = sharedPrefs.getLong("startTime", System.currentTimeMillis())
            totalDistance = sharedPrefs.getFloat("totalDistance", 0f)
            
            val routeJson = sharedPrefs.getString("routePoints", null)
            if (routeJson != null) {
                // Reads the route back in the same list-of-maps shape that saveStateToDisk writes,
                // keyed by lat and lng; a missing key becomes 0.0.
                val type = object : TypeToken<List<Map<String, Double>>>() {}.type
                val points: List<Map<String, Double>> = Gson().fromJson(routeJson, type)
                points.forEach { p ->
                    val loc = Location("fused").apply {
                        latitude = p["lat"] ?: 0.0
                        longitude = p["lng"] ?: 0.0
                    }
                    routePoints.add(loc)
                }
            }
            
            // A paused trip comes back paused and without location updates, and its notification
            // then offers resume instead of pause.
            if (isTracking && !isPaused) {
                requestLocationUpdates()
            }
            // Called only after the fields are restored, because createNotification picks its
            // buttons from isTracking and isPaused.
            startForeground(NOTIFICATION_ID, createNotification(if (isPaused) "Aufzeichnung pausiert" else "Fahrt wird aufgezeichnet..."))
        }
    }

    /**
     * A null intent or an unknown action does nothing, so in that case the state comes only from
     * what onCreate restored.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.action?.let { action ->
            when (action) {
                ACTION_START -> startTracking()
                ACTION_PAUSE -> pauseTracking()
                ACTION_RESUME -> resumeTracking()
                ACTION_STOP -> stopTracking()
                ACTION_DISCARD -> discardTracking()
                // The only command that sends the whole route, so a screen that attaches mid-trip
                // can redraw it.
                ACTION_GET_STATUS -> broadcastStatus(true)
            }
        }
        return START_STICKY
    }

    /**
     * A second START during a trip is ignored, so the route is not reset. State is saved before
     * updates begin, so a restart right after start still finds the trip.
     */
    private fun startTracking() {
        if (isTracking) return
        
        isTracking = true
        isPaused = false
        startTime = System.currentTimeMillis()
        routePoints.clear()
        totalDistance = 0f
        
        saveStateToDisk()
        startForeground(NOTIFICATION_ID, createNotification("Fahrt wird aufgezeichnet..."))
        requestLocationUpdates()
    }

    private fun pauseTracking() {
        if (!isTracking || isPaused) return
        
        isPaused = true
        lastPausedTime = System.currentTimeMillis()
        // Unregisters the callback instead of only setting the flag; updateTrack also drops fixes
        // while paused, which covers results already on their way.
        fusedLocationClient.removeLocationUpdates(locationCallback)
        saveStateToDisk()
        updateNotification("Aufzeichnung pausiert")
        broadcastStatus()
    }

    private fun resumeTracking() {
        if (!isTracking || !isPaused) return
        
        isPaused = false
        requestLocationUpdates()
        saveStateToDisk()
        updateNotification("Fahrt wird aufgezeichnet...")
        broadcastStatus()
    }

    private fun requestLocationUpdates() {
        // Asks for a high-accuracy fix about every 5000 ms and accepts them as often as every 2000
        // ms. Callbacks run on the main looper, so updateTrack shares a thread with the command
        // handlers.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5000)
            .setMinUpdateIntervalMillis(2000)
            .build()
        
        try {
            fusedLocationClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
        } catch (e: SecurityException) {
            // Permission missing
            isTracking = false
        }
    }

    /**
     * Adds the straight-line metres from the previous point; the first fix only seeds the route.
     * For example, gaps of 300 m and then 450 m give totalDistance 750, shown as "Distanz: 0.75
     * km". Every fix rewrites the full route JSON to preferences.
     */
    private fun updateTrack(location: Location) {
        if (isPaused) return
        
        if (routePoints.isNotEmpty()) {
            val lastLocation = routePoints.last()
            totalDistance += lastLocation.distanceTo(location)
        }
        
        routePoints.add(location)
        saveStateToDisk()
        
        val distanceKm = totalDistance / 1000
        updateNotification("Distanz: %.2f km".format(distanceKm))
        
        // Live-Status per Broadcast, ohne die komplette Route zu senden
        broadcastStatus()
    }

    /**
     * Counters and the latest point go out on every call, while route_json is added only on
     * request and for a non-empty route. A receiver must therefore treat route_json as optional.
     */
    private fun broadcastStatus(includeFullRoute: Boolean = false) {
        val intent = Intent("TRIP_UPDATE").apply {
            // Only this app's own screens receive the trip and its route.
            setPackage(packageName)
            putExtra("isTracking", isTracking)
            putExtra("isPaused", isPaused)
            putExtra("distance", totalDistance)
            putExtra("startTime", startTime)
            putExtra("points_count", routePoints.size)
            
            // Nur auf Anfrage die komplette Route übertragen
            if (includeFullRoute && routePoints.isNotEmpty()) {
                val routeList = routePoints.map { mapOf("lat" to it.latitude, "lng" to it.longitude) }
                val routeJson = Gson().toJson(routeList)
                putExtra("route_json", routeJson)
            }
            
            // Immer den letzten Punkt mitschicken
            routePoints.lastOrNull()?.let {
                putExtra("lat", it.latitude)
                putExtra("lng", it.longitude)
            }
        }
        sendBroadcast(intent)
    }

    /**
     * Posting under the same NOTIFICATION_ID replaces the foreground notification in place, with
     * its buttons rebuilt from the current pause state.
     */
    private fun updateNotification(content: String) {
        val notification = createNotification(content)
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(NOTIFICATION_ID, notification)
    }

    /**
     * The flags are cleared before the summary is built, but startTime, totalDistance and
     * routePoints still hold the trip, so the broadcast reflects it. Duration is wall time from
     * start to stop, pauses included, truncated to seconds: 125900 ms gives 125. Disk state is
     * cleared after sending, so a later restart does not resume a finished trip.
     */
    private fun stopTracking() {
        isTracking = false
        isPaused = false
        fusedLocationClient.removeLocationUpdates(locationCallback)
        stopForeground(STOP_FOREGROUND_REMOVE)
        
        val endTime = System.currentTimeMillis()
        val durationSeconds = (endTime - startTime) / 1000
        
        val finishIntent = Intent("TRIP_FINISHED").apply {
            setPackage(packageName)
            putExtra("distance", totalDistance)
            putExtra("duration", durationSeconds)
            putExtra("start_time", startTime)
            putExtra("end_time", endTime)
            
            val routePointsMap = routePoints.map { mapOf("lat" to it.latitude, "lng" to it.longitude) }
            val routeJson = Gson().toJson(routePointsMap)
            putExtra("route_json", routeJson)
            putExtra("isTracking", false)
        }
        sendBroadcast(finishIntent)
        
        clearDiskState()
        stopSelf()
    }

    /**
     * Same teardown as stopTracking, but it sends no distance or route, so receivers only learn
     * that tracking ended.
     */
    private fun discardTracking() {
        isTracking = false
        isPaused = false
        fusedLocationClient.removeLocationUpdates(locationCallback)
        stopForeground(STOP_FOREGROUND_REMOVE)
        
        val discardIntent = Intent("TRIP_DISCARDED").apply {
            setPackage(packageName)
            putExtra("isTracking", false)
        }
        sendBroadcast(discardIntent)
        
        clearDiskState()
        stopSelf()
    }

    /**
     * All fields go out in one asynchronous apply. The route is serialized whole each time, so the
     * cost grows with its length.
     */
    private fun saveStateToDisk() {
        val sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val gson = Gson()
        val routePointsMap = routePoints.map { mapOf("lat" to it.latitude, "lng" to it.longitude) }
        val routeJson = gson.toJson(routePointsMap)
        
        sharedPrefs.edit().apply {
            putBoolean("isTracking", isTracking)
            putBoolean("isPaused", isPaused)
            putLong("startTime", startTime)
            putFloat("totalDistance", totalDistance)
            putString("routePoints", routeJson)
            apply()
        }
    }

    /**
     * Removes every key, including isTracking, so a later onCreate takes the idle path.
     */
    private fun clearDiskState() {
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply()
    }

    private fun createNotification(content: String): Notification {
        val channelId = NOTIFICATION_CHANNEL_ID
        // Only API 26 and later need a channel before notifying; this runs on every build of the
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, "Trip Tracking", NotificationManager.IMPORTANCE_LOW)
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }

        val notificationIntent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        // Intent for Pause/Resume
        val pauseResumeAction = if (isPaused) {
            val intent = Intent(this, TrackingService::class.java).apply { action = ACTION_RESUME }
            NotificationCompat.Action(android.R.drawable.ic_media_play, "Fortsetzen", PendingIntent.getService(this, 2, intent, PendingIntent.FLAG_IMMUTABLE))
        } else {
            val intent = Intent(this, TrackingService::class.java).apply { action = ACTION_PAUSE }
            NotificationCompat.Action(android.R.drawable.ic_media_pause, "Pause", PendingIntent.getService(this, 1, intent, PendingIntent.FLAG_IMMUTABLE))
        }

        // Intent for Stop
        val stopIntent = Intent(this, TrackingService::class.java).apply { action = ACTION_STOP }
        val stopAction = NotificationCompat.Action(android.R.drawable.ic_menu_close_clear_cancel, "Beenden", PendingIntent.getService(this, 3, stopIntent, PendingIntent.FLAG_IMMUTABLE))

        val builder = NotificationCompat.Builder(this, channelId)
            .setContentTitle("Tripec")
            .setContentText(content)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentIntent(pendingIntent)
            .setOngoing(true)

        // Buttons appear only during an active trip, so a notification built with isTracking false
        // has neither pause nor stop.
        if (isTracking) {
            builder.addAction(pauseResumeAction)
            builder.addAction(stopAction)
        }

        return builder.build()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
