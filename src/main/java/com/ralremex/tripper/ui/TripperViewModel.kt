/*
 * Holds the app's session, trip list, subscription and tracking state as StateFlows for the UI,
 * backed by SessionManager, the Retrofit API and the Room trip DAO. Login stores the token and
 * user, after which fetchTrips loads server trips into _remoteTrips and then uploads local rows
 * still marked unsynced. The public trips flow merges those local rows ahead of the server list.
 * saveTrip always writes to Room first and uploads only when a token and network exist, so a
 * failed upload is retried by the next fetchTrips. Methods that need the token read it at call
 * time and return early without it, and failures surface as German messages in error.
 */
package com.ralremex.tripper.ui

import android.app.Application
import android.content.Context
import android.location.Geocoder
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralremex.tripper.api.LoginRequest
import com.ralremex.tripper.api.PromoRequest
import com.ralremex.tripper.api.RegisterRequest
import com.ralremex.tripper.api.RetrofitClient
import com.ralremex.tripper.api.SessionManager
import com.ralremex.tripper.api.SubscriptionStatus
import com.ralremex.tripper.api.Trip
import com.ralremex.tripper.api.User
import com.ralremex.tripper.data.AppDatabase
import com.ralremex.tripper.data.TripEntity
import com.ralremex.tripper.service.TrackingService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import org.json.JSONObject
import retrofit2.HttpException

class TripperViewModel(application: Application) : AndroidViewModel(application) {
    private val api = RetrofitClient.instance
    private val sessionManager = SessionManager(application)
    private val tripDao = AppDatabase.getDatabase(application).tripDao()
    
    /**
     * Seeded from the stored session so a restored login is visible before any network call.
     */
    private val _user = MutableStateFlow<User?>(sessionManager.getUser())
    val user: StateFlow<User?> = _user

    private val _token = MutableStateFlow<String?>(sessionManager.getToken())
    val token: StateFlow<String?> = _token

    private val _remoteTrips = MutableStateFlow<List<Trip>>(emptyList())

    /**
     * Local rows come first, then server trips: two unsynced rows and five remote trips give seven
     * entries with the local two at the top. WhileSubscribed(5000) keeps the upstream alive for
     * five seconds after the last collector leaves.
     */
    val trips: StateFlow<List<Trip>> = combine(
        tripDao.getUnsyncedTripsFlow(),
        _remoteTrips
    ) { unsynced, remote ->
        unsynced.map { it.toTrip() } + remote
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = emptyList()
    )

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    private val _subscriptionStatus = MutableStateFlow<SubscriptionStatus?>(null)
    val subscriptionStatus: StateFlow<SubscriptionStatus?> = _subscriptionStatus

    private val _isTracking = MutableStateFlow(false)
    val isTracking: StateFlow<Boolean> = _isTracking

    /**
     * Changes only the in-memory flag; the preference read in init is not written here.
     */
    fun setTrackingStatus(active: Boolean) {
        _isTracking.value = active
    }

    init {
        // Immediate status check
        val prefs = application.getSharedPreferences(TrackingService.PREFS_NAME, Context.MODE_PRIVATE)
        // A new instance starts from the isTracking value kept in the tracking service's
        // preferences rather than assuming tracking is off.
        _isTracking.value = prefs.getBoolean("isTracking", false)

        // Both calls also return early without a token, so this check only avoids launching them
        // needlessly.
        if (sessionManager.isLoggedIn()) {
            fetchTrips()
            fetchSubscriptionStatus()
        }
    }

    /**
     * Tests only the transport type of the active network: Wi-Fi, cellular or Ethernet count as
     * online, and any other transport or no active network yields false.
     */
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = getApplication<Application>().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
               capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
               capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    /**
     * The last user id is compared before saveSession runs, so it still names the previous
     * account. onSuccess runs before the trip and subscription fetches, which launch their own
     * coroutines and do not hold up the caller. Failures use e.message directly, so parseError's
     * 401 logout never applies here.
     */
    fun login(request: LoginRequest, onSuccess: () -> Unit) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val response = api.login(request)
                // Trips still waiting on the device were recorded by the account that signed in
                // last. Another account must neither see nor upload them.
                if (sessionManager.getLastUserId().let { it != null && it != response.user.id }) tripDao.deleteUnsyncedTrips()
                sessionManager.saveSession(response.accessToken, response.user)
                _token.value = response.accessToken
                _user.value = response.user
                _error.value = null
                onSuccess()
                fetchTrips()
                fetchSubscriptionStatus()
            } catch (e: Exception) {
                _error.value = "Login fehlgeschlagen: ${e.message}"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Failures are swallowed and isLoading is not touched, so this runs silently alongside other
     * calls.
     */
    fun fetchSubscriptionStatus() {
        val currentToken = _token.value ?: return
        viewModelScope.launch {
            try {
                val status = api.getSubscriptionStatus("Bearer $currentToken")
                _subscriptionStatus.value = status
            } catch (e: Exception) {
                // Ignored; the previous status is kept
            }
        }
    }

    /**
     * fetchSubscriptionStatus launches its own coroutine, so onSuccess fires before the new status
     * arrives.
     */
    fun applyPromoCode(code: String, onSuccess: () -> Unit) {
        val currentToken = _token.value ?: return
        viewModelScope.launch {
            _isLoading.value = true
            try {
                api.applyPromoCode("Bearer $currentToken", PromoRequest(code))
                fetchSubscriptionStatus()
                onSuccess()
            } catch (e: Exception) {
                // Every failure, network errors included, is reported as an invalid code.
                _error.value = "Ungültiger Code"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Registration stores no token or user; the caller must still log in.
     */
    fun register(request: RegisterRequest, onSuccess: (String) -> Unit) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                api.register(request)
                _error.value = null
                onSuccess("Willkommen bei Tripper, ${request.full_name}! Dein Konto wurde erstellt.")
            } catch (e: Exception) {
                _error.value = "Registrierung fehlgeschlagen: ${parseError(e)}"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * The session is cleared only after the server confirms deletion; on failure it stays, unless
     * parseError sees a 401 and logs out itself.
     */
    fun deleteAccount(onSuccess: () -> Unit) {
        val currentToken = _token.value ?: return
        viewModelScope.launch {
            _isLoading.value = true
            try {
                api.deleteAccount("Bearer $currentToken")
                logout() // Cleans up session and clears UI
                onSuccess()
            } catch (e: Exception) {
                _error.value = "Löschen fehlgeschlagen: ${parseError(e)}"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * The upload of unsynced rows runs inside the same try, so isLoading stays true through all
     * uploads and reverse geocoding. Sync failures are caught inside syncUnsyncedTripsInternal and
     * leave error null.
     */
    fun fetchTrips() {
        val currentToken = _token.value ?: return
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val fetchedTrips = api.getTrips("Bearer $currentToken")
                _remoteTrips.value = fetchedTrips
                _error.value = null
                
                // Try to sync any unsynced trips from Room
                syncUnsyncedTripsInternal()
            } catch (e: Exception) {
                _error.value = "Fehler beim Laden: ${parseError(e)}"
            } finally {
                _isLoading.value = false
            }
        }
    }
    
    /**
     * Uploads rows one after another; a failure on one row skips it and moves on, leaving it
     * unsynced for the next call.
     */
    private suspend fun syncUnsyncedTripsInternal() {
        val currentToken = _token.value ?: return
        val unsynced = tripDao.getUnsyncedTrips()
        if (unsynced.isEmpty()) return
        
        for (entity in unsynced) {
            try {
                var tripToSync = entity.toTrip()
                
                val currentName = tripToSync.start_location_name ?: ""
                // Matches trips saved with the dated default name or with no end name. Both ends
                // are re-geocoded from the first and last route points, so "Fahrt vom 03.05"
                // becomes a locality or "Unbekannter Ort"; the latter sets a non-null end name, so
                // the trip is not matched here again.
                if ((currentName.startsWith("Fahrt vom") || tripToSync.end_location_name == null)) {
                    val points = MapUtils.parseRoute(tripToSync.route_json)
                    if (points.isNotEmpty()) {
                        val startPt = points.first()
                        val endPt = points.last()
                        
                        val sName = getAddressFromLocation(startPt.latitude, startPt.longitude)
                        val eName = getAddressFromLocation(endPt.latitude, endPt.longitude)
                        tripToSync = tripToSync.copy(start_location_name = sName, end_location_name = eName)
                    }
                }
                
                val response = api.saveTrip("Bearer $currentToken", tripToSync)
                // A non-null error leaves the row unsynced so the next sync retries it.
                if (response.error == null) {
                    // Sync successful: store the server id and mark the local copy as synced
                    val syncedTrip = tripToSync.copy(id = response.id, share_uuid = response.share_uuid)
                    // Reusing localId makes updateTrip overwrite the existing row instead of
                    // adding a second one; once marked synced it leaves the unsynced flow and
                    // reappears through the server list.
                    val syncedEntity = TripEntity.fromTrip(syncedTrip, true).copy(localId = entity.localId)
                    tripDao.updateTrip(syncedEntity)
                }
            } catch (e: Exception) {
                // Still no network or server error, leave in Room for next time
            }
        }
        
        // Final refresh of cloud trips to ensure the newly synced ones are there
        try {
            val updated = api.getTrips("Bearer $currentToken")
            _remoteTrips.value = updated
        } catch (e: Exception) {}
    }

    /**
     * Deletes by server id only; unsynced Room rows have no server id and are not reached here.
     */
    fun deleteTrip(tripId: Int, onSuccess: () -> Unit) {
        val currentToken = _token.value ?: return
        viewModelScope.launch {
            _isLoading.value = true
            try {
                api.deleteTrip("Bearer $currentToken", tripId)
                fetchTrips()
                onSuccess()
            } catch (e: Exception) {
                _error.value = "Löschen fehlgeschlagen: ${parseError(e)}"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Has a side effect: a 401 logs the user out. Otherwise a JSON body yields its "error" field
     * or a default, a non-JSON body is cut to 200 characters plus "...", so a 1,000-character HTML
     * page shows its first 200, and a missing body shows the status code. errorBody().string()
     * consumes the body, so it is read only once.
     */
    private fun parseError(e: Exception): String {
        if (e is HttpException) {
            if (e.code() == 401) {
                logout() // Token expired, force logout
                return "Sitzung abgelaufen. Bitte neu einloggen."
            }
            
            val errorBody = e.response()?.errorBody()?.string()
            if (errorBody != null) {
                try {
                    val json = JSONObject(errorBody)
                    return json.optString("error", "Unbekannter Fehler")
                } catch (ex: Exception) {
                    return "Server Fehler: ${if (errorBody.length > 200) errorBody.substring(0, 200) + "..." else errorBody}"
                }
            }
            return "Server-Fehler (${e.code()})"
        }
        return e.localizedMessage ?: "Verbindungsfehler"
    }

    /**
     * Returns the locality, else the street, else "Unbekannter Ort" when offline, on timeout, on
     * an empty result or on any exception.
     */
    private suspend fun getAddressFromLocation(lat: Double, lng: Double): String {
        return withContext(Dispatchers.IO) {
            if (!isNetworkAvailable()) return@withContext "Unbekannter Ort"

            try {
                // Reverse geocoding with a 3s timeout
                val result = withTimeoutOrNull(3000) {
                    // The geocoder blocks and does not heed cancellation, so it runs apart and only
                    // this wait for it is cut off.
                    viewModelScope.async(Dispatchers.IO) {
                        // Started in viewModelScope rather than as a child of the timeout block,
                        // so on timeout the lookup keeps running to completion while its result is
                        // dropped.
                        Geocoder(getApplication<Application>(), Locale.getDefault())
                            .getFromLocation(lat, lng, 1)
                            ?.firstOrNull()
                            ?.let { it.locality ?: it.thoroughfare }
                    }.await()
                }
                result ?: "Unbekannter Ort"
            } catch (e: Exception) {
                "Unbekannter Ort"
            }
        }
    }

    /**
     * distance is divided by 1000 to give kilometres. Average speed example: 12000 and 1800
     * seconds give 12 km over 0.5 h, so 24 km/h; a zero duration gives 0.0 instead of dividing by
     * zero.
     */
    fun saveTrip(
        distance: Float,
        durationSeconds: Long,
        startTime: Long,
        endTime: Long,
        routeJson: String,
        onComplete: (Boolean) -> Unit = {}
    ) {
        // Captured before launching, so a logout during the save does not stop this upload.
        val currentToken = _token.value
        // The server reads these times, so they are written with Latin digits whatever the locale.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        
        viewModelScope.launch {
            _isLoading.value = true
            try {
                // 1. Resolve start and end names, falling back to a dated default
                var resolvedStartName = "Fahrt vom ${SimpleDateFormat("dd.MM", Locale.getDefault()).format(Date(startTime))}"
                var resolvedEndName: String? = null
                
                val points = MapUtils.parseRoute(routeJson)
                if (points.isNotEmpty()) {
                    if (isNetworkAvailable()) {
                        // coroutineScope waits for the launched lookups, so both names are settled
                        // before the Trip is built; the two lookups run one after the other.
                        coroutineScope {
                            launch {
                                try {
                                    val startPt = points.first()
                                    val endPt = points.last()
                                    resolvedStartName = getAddressFromLocation(startPt.latitude, startPt.longitude)
                                    resolvedEndName = getAddressFromLocation(endPt.latitude, endPt.longitude)
                                } catch (e: Exception) {}
                            }
                        }
                    }
                }

                val tripData = Trip(
                    start_time = sdf.format(Date(startTime)),
                    end_time = sdf.format(Date(endTime)),
                    distance_km = distance / 1000.0,
                    duration_seconds = durationSeconds,
                    avg_speed_kmh = if (durationSeconds > 0) (distance / 1000.0) / (durationSeconds / 3600.0) else 0.0,
                    route_json = routeJson,
                    start_location_name = resolvedStartName,
                    end_location_name = resolvedEndName
                )

                try {
                    // 2. Local save (Room)
                    val entity = TripEntity.fromTrip(tripData, isSynced = false)
                    // Saved before any upload so the trip survives a failed or skipped upload; the
                    // returned id is needed to update this same row later.
                    val localId = tripDao.insertTrip(entity)

                    // 3. Cloud sync
                    if (currentToken == null || !isNetworkAvailable()) {
                        if (currentToken != null) {
                            _error.value = "Kein Internet. Fahrt lokal gespeichert."
                        }
                        onComplete(true)
                        return@launch
                    }
                    try {
                        val response = api.saveTrip("Bearer $currentToken", tripData)
                        if (response.error != null) {
                            _error.value = "Lokal gespeichert. Server-Fehler: ${response.error}"
                            onComplete(true)
                            return@launch
                        }
                        val syncedEntity = TripEntity.fromTrip(
                            tripData.copy(id = response.id, share_uuid = response.share_uuid),
                            isSynced = true
                        ).copy(localId = localId.toInt())
                        tripDao.updateTrip(syncedEntity)
                        // Refreshes the server list so the uploaded trip appears there now that
                        // its row no longer counts as unsynced.
                        fetchTrips()
                        onComplete(true)
                    } catch (e: Exception) {
                        // The trip stays in Room as unsynced
                        _error.value = "Lokal gespeichert. Verbindung fehlgeschlagen."
                        onComplete(true)
                    }
                } catch (e: Exception) {
                    // Reached only when the local Room write fails, the one case reported as
                    // failure.
                    _error.value = "Fehler beim Speichern: ${e.message}"
                    onComplete(false)
                }
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun clearError() {
        _error.value = null
    }

    /**
     * Also called from parseError on a 401 and after deleteAccount; afterwards every token-gated
     * method returns early until the next login.
     */
    fun logout() {
        sessionManager.clearSession()
        _user.value = null
        _token.value = null
        // Room rows are not cleared, so unsynced trips stay visible through trips and are uploaded
        // by the next fetchTrips after the same account logs in again; login drops them for another.
        _remoteTrips.value = emptyList()
        // Room data remains as local cache
    }
}
