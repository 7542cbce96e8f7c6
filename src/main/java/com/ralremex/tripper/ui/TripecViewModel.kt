/*
 * Holds all screen state for the trip app and links the UI to the REST API, the local trip
 * database, the stored session and the tracking service's preferences. Each public action reads
 * the token from `_token`, launches a coroutine in `viewModelScope`, calls the API and writes the
 * result into a private `MutableStateFlow` that the UI reads through its read-only twin. The trip
 * list merges server trips held in memory with device rows not yet uploaded. `saveTrip` writes
 * every new trip to the database first and `refreshTrips` then retries uploads, so trips recorded
 * offline reach the server later. Two loops, started after login or at creation when a session
 * exists, poll the profile and the subscription until `logout` cancels them.
 */
package com.ralremex.tripper.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralremex.tripper.api.Announcement
import com.ralremex.tripper.api.Comment
import com.ralremex.tripper.api.CommentRequest
import com.ralremex.tripper.api.FriendRequest
import com.ralremex.tripper.api.LoginRequest
import com.ralremex.tripper.api.PromoRequest
import com.ralremex.tripper.api.RegisterRequest
import com.ralremex.tripper.api.RenameRequest
import com.ralremex.tripper.api.RetrofitClient
import com.ralremex.tripper.api.SessionManager
import com.ralremex.tripper.api.SocialSettings
import com.ralremex.tripper.api.SubscriptionStatus
import com.ralremex.tripper.api.Trip
import com.ralremex.tripper.api.TripecApi
import com.ralremex.tripper.api.User
import com.ralremex.tripper.data.AppDatabase
import com.ralremex.tripper.data.TripDao
import com.ralremex.tripper.data.TripEntity
import com.ralremex.tripper.service.TrackingService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Created with the Application so it can reach preferences, the database and system services
 * without holding an Activity.
 */
class TripecViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Every authenticated call sends the token as "Bearer <token>".
     */
    private val api: TripecApi = RetrofitClient.instance
    private val sessionManager = SessionManager(application)
    private val tripDao = AppDatabase.getDatabase(application).tripDao()
    
    /**
     * Sent to the status endpoint as the `version` query value, so the server can reject this
     * build.
     */
    val appVersion = "1.1"

    /**
     * Text shown before a forced shutdown; set only by `terminateApp`.
     */
    private val _statusMessage = MutableStateFlow<String?>(null)
    val statusMessage: StateFlow<String?> = _statusMessage

    /**
     * Becomes true 4 seconds after `terminateApp`, or when `setAppTerminated` sets it.
     */
    private val _isAppTerminated = MutableStateFlow(false)
    val isAppTerminated: StateFlow<Boolean> = _isAppTerminated

    private val _announcement = MutableStateFlow<Announcement?>(null)
    val announcement: StateFlow<Announcement?> = _announcement

    /**
     * Runs before the properties declared below are initialized. Both calls only launch
     * coroutines, and the version check and the announcement do not depend on the login state.
     */
    init {
        checkAppStatus()
        fetchAnnouncement()
    }

    /**
     * Starts from the stored session, so a returning user appears logged in before any request
     * finishes.
     */
    private val _user = MutableStateFlow<User?>(sessionManager.getUser())
    val user: StateFlow<User?> = _user

    /**
     * A null token means logged out. Every authenticated action checks it first and does nothing
     * while it is null.
     */
    private val _token = MutableStateFlow<String?>(sessionManager.getToken())
    val token: StateFlow<String?> = _token

    private val _trips = MutableStateFlow<List<Trip>>(emptyList())
    /**
     * The server's trip list as last fetched, patched in place by the toggles and by
     * `fetchTripDetails`.
     */
    private val _remoteTrips = MutableStateFlow<List<Trip>>(emptyList())
    
    /**
     * Re-emits whenever the database's unsynced rows or the remote list change. For example, after
     * an upload marks a row as synced it drops out of the first flow, and the following refresh
     * brings it back through the second.
     */
    val trips: StateFlow<List<Trip>> = combine(
        tripDao.getUnsyncedTripsFlow(),
        _remoteTrips
    ) { unsynced, synced ->
        // Combine: Unsynced local trips + remote trips
        val localTrips = unsynced.map { it.toTrip() }
        
        // Remote trips come first, so `distinctBy` keeps the remote copy when a local row already
        // carries the same server id.
        val combined = (synced + localTrips)
        // Deduplicate: priority to remote list. Server ids and local row ids are counted apart, so a
        // local trip is never taken for the server trip that has the same number.
        combined.distinctBy { it.id?.toString() ?: "local ${it.localId}" }.sortedByDescending { it.start_time }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    private val _subscriptionStatus = MutableStateFlow<SubscriptionStatus?>(null)
    val subscriptionStatus: StateFlow<SubscriptionStatus?> = _subscriptionStatus

    /**
     * A missing status, before the first fetch or after a failed one, counts as not Pro. That
     * blocks publishing and export and applies the three-trip limit.
     */
    val isPro: StateFlow<Boolean> = subscriptionStatus.map { status ->
        status?.is_pro ?: false
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /**
     * Restored from the tracking service's preferences at creation. While true, the subscription
     * loop skips its fetch.
     */
    private val _isTracking = MutableStateFlow(false)
    val isTracking: StateFlow<Boolean> = _isTracking

    private val _isDeleting = MutableStateFlow(false)
    val isDeleting: StateFlow<Boolean> = _isDeleting

    private val _socialSettings = MutableStateFlow<SocialSettings?>(null)
    val socialSettings: StateFlow<SocialSettings?> = _socialSettings

    private val _publishedTrips = MutableStateFlow<List<Trip>>(emptyList())
    val publishedTrips: StateFlow<List<Trip>> = _publishedTrips

    private val _friends = MutableStateFlow<List<User>>(emptyList())
    val friends: StateFlow<List<User>> = _friends

    /**
     * The loop jobs are kept so that a restart or `logout` can cancel them, which keeps a second
     * login from running two copies.
     */
    private var banCheckJob: Job? = null
    private var subCheckJob: Job? = null

    /**
     * When the session is valid, the fetches and the two polling loops start here. Otherwise
     * `login` starts them later.
     */
    init {
        val sharedPrefs = application.getSharedPreferences(TrackingService.PREFS_NAME, android.content.Context.MODE_PRIVATE)
        _isTracking.value = sharedPrefs.getBoolean("isTracking", false)

        if (sessionManager.isLoggedIn()) {
            refreshTrips()
            fetchSubscriptionStatus()
            fetchProfile() // Initial fetch
            startBanCheck()
            startSubscriptionCheck()
        }
    }

    /**
     * Shown only when the id has not been dismissed before. With no network or on any error, no
     * announcement appears.
     */
    private fun fetchAnnouncement() {
        if (!isNetworkAvailable()) return
        
        viewModelScope.launch {
            try {
                val remote = api.getAnnouncement()

                // Prüfen ob Ankündigung schon vom Nutzer weggeklickt wurde
                val sharedPrefs = getApplication<android.app.Application>().getSharedPreferences("tripec_prefs", android.content.Context.MODE_PRIVATE)
                val dismissedIds = sharedPrefs.getStringSet("dismissed_announcement_ids", emptySet()) ?: emptySet()
                if (!dismissedIds.contains(remote.id)) {
                    _announcement.value = remote
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * A copy of the stored set is changed and written back, because the set returned by
     * `getStringSet` must not be modified in place. The id stays dismissed across restarts.
     */
    fun dismissAnnouncement() {
        val ann = _announcement.value ?: return
        val sharedPrefs = getApplication<android.app.Application>().getSharedPreferences("tripec_prefs", android.content.Context.MODE_PRIVATE)
        val dismissedIds = (sharedPrefs.getStringSet("dismissed_announcement_ids", emptySet()) ?: emptySet()).toMutableSet()
        dismissedIds.add(ann.id)
        sharedPrefs.edit().putStringSet("dismissed_announcement_ids", dismissedIds).apply()
        _announcement.value = null
    }

    /**
     * Waits for the server at most 5 seconds. A timeout, a failed request or any body text without
     * "no" lets the app keep running.
     */
    private fun checkAppStatus() {
        viewModelScope.launch {
            try {
                val response = withTimeoutOrNull(5000) {
                    api.checkStatus("status?version=$appVersion")
                }
                
                // The body is read on the IO dispatcher because `readText` blocks.
                val status = withContext(Dispatchers.IO) {
                    response?.body()?.byteStream()?.bufferedReader()?.use { it.readText().trim() }
                }
                
                if (status?.contains("no") == true) {
                    terminateApp("Diese Version der App wird nicht mehr unterstützt. Bitte installiere das neueste Update unter app-updates.example.")
                }
            } catch (e: Exception) {
                // Fehler ignorieren, App läuft normal weiter falls Server down
            }
        }
    }

    /**
     * The message appears first, and the flag flips 4 seconds later so the user can read it.
     */
    private fun terminateApp(message: String) {
        _statusMessage.value = message
        viewModelScope.launch {
            delay(4000)
            _isAppTerminated.value = true
        }
    }

    /**
     * Polls every 5 minutes. It skips the fetch while tracking or once the session is gone, but
     * the loop itself runs until cancelled.
     */
    private fun startSubscriptionCheck() {
        subCheckJob?.cancel()
        subCheckJob = viewModelScope.launch {
            while (true) {
                if (!_isTracking.value && sessionManager.isLoggedIn()) {
                    fetchSubscriptionStatus()
                }
                delay(300000) // Alle 5 Minuten
            }
        }
    }

    /**
     * Polls the profile every 30 seconds while a token exists. A banned user is logged out and the
     * loop ends. Other failures are ignored and retried on the next pass.
     */
    private fun startBanCheck() {
        banCheckJob?.cancel()
        banCheckJob = viewModelScope.launch {
            while (true) {
                val t = _token.value
                if (t != null) {
                    try {
                        val response = api.getProfile("Bearer $t")
                        if (response.user.is_banned) {
                            // `logout` cancels this very job, but cancellation only takes effect
                            // at the next suspension point. The error is still set, and `break`
                            // ends the loop.
                            logout()
                            _error.value = "Dein Konto wurde gesperrt."
                            break
                        }
                        _user.value = response.user
                        // Unlike `fetchProfile`, a response without settings keeps any settings
                        // already known and only sets the enabled default when there are none.
                        if (response.settings != null) {
                            _socialSettings.value = response.settings
                        } else if (_socialSettings.value == null) {
                            _socialSettings.value = SocialSettings(true)
                        }
                    } catch (e: Exception) { }
                }
                delay(30000) // Profil alle 30s prüfen
            }
        }
    }

    /**
     * A single profile fetch. A response without settings resets them to enabled, and a failure
     * shows a generic error but still gives the UI a settings value.
     */
    fun fetchProfile() {
        val t = _token.value ?: return
        viewModelScope.launch {
            try {
                val response = api.getProfile("Bearer $t")
                _user.value = response.user
                if (response.settings != null) {
                    _socialSettings.value = response.settings
                } else {
                    _socialSettings.value = SocialSettings(true)
                }
            } catch (_: Exception) { 
                _error.value = "Es gab ein Problem. Bitte starte die App neu und prüfe deine Internetverbindung."
                if (_socialSettings.value == null) {
                    _socialSettings.value = SocialSettings(true)
                }
            }
        }
    }

    /**
     * Shows the new setting at once. If the server returns an error or the call throws, it puts
     * back the value that was there before the call, which may be null.
     */
    fun updateSocialSettings(enabled: Boolean) {
        val t = _token.value ?: return
        val oldSettings = _socialSettings.value
        _socialSettings.value = SocialSettings(enabled)
        
        viewModelScope.launch {
            try {
                val res = api.updateSettings("Bearer $t", SocialSettings(enabled))
                if (res.error != null) {
                    _error.value = res.error
                    _socialSettings.value = oldSettings
                }
            } catch (e: Exception) { 
                _error.value = "Einstellungen konnten nicht gespeichert werden: ${parseError(e)}"
                _socialSettings.value = oldSettings
            }
        }
    }

    /**
     * Replaces the trip in the remote list, or appends it when absent. In the published list it is
     * only replaced, never added.
     */
    fun fetchTripDetails(tripId: Int) {
        val t = _token.value ?: return
        viewModelScope.launch {
            try {
                val response = api.getTripDetails("Bearer $t", tripId)
                if (response.isSuccessful) {
                    val detailedTrip = response.body()
                    if (detailedTrip != null) {
                        // Update in all lists
                        _remoteTrips.value = _remoteTrips.value.map { if (it.id == tripId) detailedTrip else it }
                        // Checked after the `map`, so an id already present is replaced and never
                        // appended twice.
                        if (_remoteTrips.value.none { it.id == tripId }) {
                            _remoteTrips.value = _remoteTrips.value + detailedTrip
                        }
                        _publishedTrips.value = _publishedTrips.value.map { if (it.id == tripId) detailedTrip else it }
                    }
                }
            } catch (_: Exception) { }
        }
    }

    /**
     * Flips the flag locally before the request. On failure it flips it back, and on success both
     * lists are fetched again to take the server's state. Trips without a server id are ignored.
     */
    fun toggleFavorite(trip: Trip) {
        val t = _token.value ?: return
        val tripId = trip.id ?: return
        
        // Optimistisches UI Update
        _remoteTrips.value = _remoteTrips.value.map { 
            if (it.id == tripId) it.copy(is_favorite = !it.is_favorite) else it 
        }
        
        viewModelScope.launch {
            try {
                val res = api.toggleFavorite("Bearer $t", tripId)
                if (res.error != null) {
                    // Rückgängig bei Fehler
                    _error.value = res.error
                    _remoteTrips.value = _remoteTrips.value.map { 
                        if (it.id == tripId) it.copy(is_favorite = !it.is_favorite) else it 
                    }
                } else {
                    refreshTrips()
                    fetchPublishedTrips()
                }
            } catch (e: Exception) { 
                _error.value = "Aktion fehlgeschlagen: ${parseError(e)}"
                _remoteTrips.value = _remoteTrips.value.map { 
                    if (it.id == tripId) it.copy(is_favorite = !it.is_favorite) else it 
                }
            }
        }
    }

    /**
     * Works like `toggleFavorite`: optimistic flip, flip back on error, refetch on success.
     */
    fun toggleHideAddresses(trip: Trip) {
        val t = _token.value ?: return
        val tripId = trip.id ?: return
        
        _remoteTrips.value = _remoteTrips.value.map { 
            if (it.id == tripId) it.copy(hide_addresses = !it.hide_addresses) else it 
        }
        
        viewModelScope.launch {
            try {
                val res = api.toggleHideAddresses("Bearer $t", tripId)
                if (res.error != null) {
                    _error.value = res.error
                    _remoteTrips.value = _remoteTrips.value.map { 
                        if (it.id == tripId) it.copy(hide_addresses = !it.hide_addresses) else it 
                    }
                } else {
                    refreshTrips()
                    fetchPublishedTrips()
                }
            } catch (e: Exception) { 
                _error.value = "Aktion fehlgeschlagen: ${parseError(e)}"
                _remoteTrips.value = _remoteTrips.value.map { 
                    if (it.id == tripId) it.copy(hide_addresses = !it.hide_addresses) else it 
                }
            }
        }
    }

    /**
     * Unlike the other toggles, success does not refetch, so the local flip stands as the final
     * state.
     */
    fun toggleFeed(trip: Trip) {
        val t = _token.value ?: return
        val tripId = trip.id ?: return
        
        _remoteTrips.value = _remoteTrips.value.map { 
            if (it.id == tripId) it.copy(is_on_feed = !it.is_on_feed) else it 
        }
        
        viewModelScope.launch {
            try {
                val res = api.toggleFeed("Bearer $t", tripId)
                if (res.error != null) {
                    _error.value = res.error
                    _remoteTrips.value = _remoteTrips.value.map { 
                        if (it.id == tripId) it.copy(is_on_feed = !it.is_on_feed) else it 
                    }
                }
            } catch (e: Exception) { 
                _error.value = "Feed-Status konnte nicht geändert werden: ${parseError(e)}"
                _remoteTrips.value = _remoteTrips.value.map { 
                    if (it.id == tripId) it.copy(is_on_feed = !it.is_on_feed) else it 
                }
            }
        }
    }

    /**
     * The Pro check comes before the token check, so a logged-out free user sees the Pro message.
     */
    fun publishTrip(trip: Trip) {
        if (!isPro.value) {
            _error.value = "Das Veröffentlichen von Fahrten ist ein Tripec+ Feature."
            return
        }
        val t = _token.value ?: return
        val tripId = trip.id ?: return
        viewModelScope.launch {
            try {
                val res = api.publishTrip("Bearer $t", tripId)
                if (res.error != null) {
                    _error.value = res.error
                } else {
                    // Update lists
                    refreshTrips()
                    fetchPublishedTrips()
                }
            } catch (e: Exception) { 
                _error.value = "Fehler beim Veröffentlichen: ${parseError(e)}"
            }
        }
    }

    /**
     * Does not change the name locally. The new name appears only after the refetch that follows
     * success.
     */
    fun renameTrip(trip: Trip, newName: String) {
        val t = _token.value ?: return
        val tripId = trip.id ?: return
        viewModelScope.launch {
            try {
                val res = api.renameTrip("Bearer $t", tripId, RenameRequest(newName))
                if (res.error != null) {
                    _error.value = res.error
                } else {
                    refreshTrips()
                    fetchPublishedTrips()
                }
            } catch (e: Exception) { 
                _error.value = "Umbenennen fehlgeschlagen: ${parseError(e)}"
            }
        }
    }

    /**
     * On failure the previous list stays.
     */
    fun fetchPublishedTrips() {
        val t = _token.value ?: return
        viewModelScope.launch {
            try {
                val list = api.getPublishedTrips("Bearer $t")
                _publishedTrips.value = list
            } catch (_: Exception) { }
        }
    }

    fun fetchFriends() {
        val t = _token.value ?: return
        viewModelScope.launch {
            try {
                val list = api.getFriends("Bearer $t")
                _friends.value = list
            } catch (_: Exception) { }
        }
    }

    /**
     * Any response that does not throw counts as success, and the friend list is then fetched
     * again before `onSuccess` runs.
     */
    fun addFriend(email: String, onSuccess: () -> Unit) {
        val t = _token.value ?: return
        viewModelScope.launch {
            try {
                api.addFriend("Bearer $t", FriendRequest(email))
                fetchFriends()
                onSuccess()
            } catch (e: Exception) { _error.value = "Freund konnte nicht hinzugefügt werden." }
        }
    }

    /**
     * The callback runs only on success. On failure it is never called and no error is shown.
     */
    fun getComments(tripId: Int, callback: (List<Comment>) -> Unit) {
        val t = _token.value ?: return
        viewModelScope.launch {
            try {
                val list = api.getComments("Bearer $t", tripId)
                callback(list)
            } catch (_: Exception) { }
        }
    }

    /**
     * Blank or whitespace-only content is dropped before any request.
     */
    fun addComment(tripId: Int, content: String, onSuccess: () -> Unit) {
        if (content.isBlank()) return
        val t = _token.value ?: return
        viewModelScope.launch {
            try {
                api.addComment("Bearer $t", tripId, CommentRequest(content))
                onSuccess()
            } catch (e: Exception) { _error.value = "Kommentar konnte nicht gesendet werden." }
        }
    }

    /**
     * On success it stores the session, publishes the token and user, clears old errors, calls
     * `onSuccess` and then starts the same fetches and loops as the second `init` block. Loading
     * is cleared in every case.
     */
    fun login(request: LoginRequest, onSuccess: () -> Unit) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val response = api.login(request)
                // Trips still waiting on the device were recorded by the account that signed in
                // last. Another account must neither see nor upload them.
                if (sessionManager.getLastUserId().let { it != null && it != response.user.id }) tripDao.deleteUnsyncedTrips()
                // The session is saved before `_token` changes, so a restart right after login
                // still finds it.
                sessionManager.saveSession(response.accessToken, response.user)
                _token.value = response.accessToken
                _user.value = response.user
                _error.value = null
                onSuccess()
                refreshTrips() 
                fetchSubscriptionStatus()
                fetchProfile()
                startBanCheck()
                startSubscriptionCheck()
            } catch (e: Exception) {
                _error.value = "Login fehlgeschlagen: ${parseError(e)}"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Failures leave the previous status in place, so a Pro user stays Pro through a network
     * error.
     */
    fun fetchSubscriptionStatus() {
        val t = _token.value ?: return
        viewModelScope.launch {
            try {
                val status = api.getSubscriptionStatus("Bearer $t")
                _subscriptionStatus.value = status
            } catch (_: Exception) { }
        }
    }

    /**
     * Any response that does not throw counts as a valid code. Every failure shows the same
     * "Ungültiger Code" message, including a lost connection.
     */
    fun applyPromoCode(code: String, onSuccess: () -> Unit) {
        val t = _token.value ?: return
        viewModelScope.launch {
            _isLoading.value = true
            try {
                api.applyPromoCode("Bearer $t", PromoRequest(code))
                fetchSubscriptionStatus()
                onSuccess()
            } catch (e: Exception) {
                _error.value = "Ungültiger Code"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Only creates the account. It does not log in, so the user still has to call `login`.
     */
    fun register(request: RegisterRequest, onSuccess: (String) -> Unit) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                api.register(request)
                _error.value = null
                onSuccess("Willkommen bei Tripec, ${request.full_name}! Dein Konto wurde erstellt.")
            } catch (e: Exception) {
                _error.value = "Registrierung fehlgeschlagen: ${parseError(e)}"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * `_isDeleting` drives the progress state. A successful delete logs out before `onSuccess`,
     * and a 401 answer also logs out through `parseErrorFromResponse`.
     */
    fun deleteAccount(onSuccess: () -> Unit) {
        val t = _token.value ?: return
        viewModelScope.launch {
            _isDeleting.value = true
            try {
                val response = api.deleteAccount("Bearer $t")
                if (response.isSuccessful) {
                    logout()
                    onSuccess()
                } else {
                    _error.value = "Konto konnte nicht gelöscht werden: ${parseErrorFromResponse(response)}"
                }
            } catch (e: Exception) {
                _error.value = "Konto konnte nicht gelöscht werden: ${e.localizedMessage ?: "Verbindungsfehler"}"
            } finally {
                _isDeleting.value = false
            }
        }
    }

    /**
     * A trip with a server id, while logged in, is deleted on the server. Otherwise a trip with a
     * local row id is deleted from the database. A trip with neither is left alone and the list is
     * only refreshed.
     */
    fun deleteTrip(trip: Trip, onSuccess: () -> Unit = {}) {
        val t = _token.value
        viewModelScope.launch {
            _isDeleting.value = true
            try {
                if (trip.id != null && t != null) {
                    val response = api.deleteTrip("Bearer $t", trip.id)
                    if (response.isSuccessful) onSuccess() else _error.value = "Fahrt konnte nicht gelöscht werden: ${parseErrorFromResponse(response)}"
                } else if (trip.localId != null) {
                    // Lokales Löschen
                    tripDao.deleteByLocalId(trip.localId)
                    onSuccess()
                }
                // Refreshes after either path, so a server delete drops out of `_remoteTrips` and
                // a local one out of the database flow.
                refreshTrips()
            } catch (e: Exception) {
                _error.value = "Löschen fehlgeschlagen: ${e.localizedMessage ?: "Verbindungsfehler"}"
            } finally {
                _isDeleting.value = false
            }
        }
    }

    /**
     * Returns the launched Job. Without a token it ends at once and the list stays unchanged.
     */
    fun refreshTrips() = viewModelScope.launch {
        val t = _token.value ?: return@launch
        _isLoading.value = true
        try {
            val fetchedTrips = api.getTrips("Bearer $t")
            
            // Optimierung: Wenn ein Trip vom Server keine route_json mitschickt,
            // aber wir schon eine im localen Cache haben, behalten wir die lokale bei.
            val currentMap = _remoteTrips.value.associateBy { it.id }
            val mergedTrips = fetchedTrips.map { newTrip ->
                val existing = currentMap[newTrip.id]
                // Example: the cache holds trip 12 with a route, and the fetch returns trip 12
                // with `route_json` null, so the merged trip keeps the cached route. A trip not
                // yet in the cache gets no route from this merge.
                if (existing != null && newTrip.route_json == null && existing.route_json != null) {
                    newTrip.copy(route_json = existing.route_json)
                } else {
                    newTrip
                }
            }
            
            _remoteTrips.value = mergedTrips
            _error.value = null
            // Runs only after a successful fetch, so failed fetches never start uploads.
            syncUnsyncedTripsInternal()
        } catch (e: Exception) {
            _error.value = parseError(e)
        } finally {
            _isLoading.value = false
        }
    }

    /**
     * The public entry point shows the loading state around the upload pass. The pass catches
     * upload errors per trip itself.
     */
    fun syncUnsyncedTrips() {
        viewModelScope.launch {
            _isLoading.value = true
            syncUnsyncedTripsInternal()
            _isLoading.value = false
        }
    }

    /**
     * Uploads each unsynced row in turn. A trip that fails stays unsynced and is retried on a
     * later refresh, while the other trips still get their turn.
     */
    private suspend fun syncUnsyncedTripsInternal() {
        val t = _token.value ?: return
        val unsynced = tripDao.getUnsyncedTrips()
        if (unsynced.isEmpty()) return
        // Only an upload that went through refreshes the list. The refresh syncs again, so a trip
        // that keeps failing must not start another refresh.
        var anySynced = false

        unsynced.forEach { entity ->
            try {
                var trip = entity.toTrip()
                
                // Wenn die Startadresse noch das Fallback ist, holen wir sie jetzt nach, falls Internet da ist
                if (trip.start_location_name?.startsWith("Fahrt vom") == true || trip.end_location_name == null) {
                    val points = MapUtils.parseRoute(trip.route_json)
                    if (points.isNotEmpty()) {
                        val startAddr = getAddressFromLocation(points.first().latitude, points.first().longitude)
                        val endAddr = getAddressFromLocation(points.last().latitude, points.last().longitude)
                        trip = trip.copy(start_location_name = startAddr, end_location_name = endAddr)
                    }
                }

                val result = api.saveTrip("Bearer $t", trip)
                if (result.error == null) {
                    val updatedTrip = trip.copy(id = result.id, share_uuid = result.share_uuid)
                    // The server id and `share_uuid` are stored, and the row is marked synced.
                    // Copying `localId` makes this update the existing row instead of adding a
                    // second one.
                    tripDao.updateTrip(TripEntity.fromTrip(updatedTrip, isSynced = true).copy(localId = entity.localId))
                    anySynced = true
                }
            } catch (_: Exception) { }
        }
        // Liste nach dem Synch-Versuch aktualisieren
        if (anySynced) refreshTrips()
    }

    /**
     * Turns an unsuccessful Response into a message. A 401 logs out. A JSON body gives its "error"
     * field, any other body is cut to 100 characters, and an empty body gives the status code
     * alone.
     */
    private fun parseErrorFromResponse(response: retrofit2.Response<*>): String {
        val code = response.code()
        if (code == 401) { logout(); return "Sitzung abgelaufen. Bitte neu einloggen." }
        val rawErrorBody = response.errorBody()?.string()
        return if (!rawErrorBody.isNullOrBlank()) {
            try {
                val json = org.json.JSONObject(rawErrorBody)
                json.optString("error", "Server-Fehler ($code)")
            } catch (_: Exception) {
                "Fehler ($code): ${if (rawErrorBody.length > 100) rawErrorBody.take(100) + "..." else rawErrorBody}"
            }
        } else "Server-Fehler ($code)"
    }

    /**
     * Used in catch blocks. Only `HttpException` carries a status and a body. Other exceptions
     * give their message or "Verbindungsfehler". A 401 here also ends the session, so any caller
     * can log the user out.
     */
    private fun parseError(e: Exception): String {
        return if (e is retrofit2.HttpException) {
            val response = e.response()
            val code = e.code()
            
            // 401 -> Automatisch Ausloggen
            if (code == 401) {
                logout()
                return "Sitzung abgelaufen. Bitte neu einloggen."
            }

            val rawErrorBody = response?.errorBody()?.string()
            if (!rawErrorBody.isNullOrBlank()) {
                try {
                    // Backend sendet meist {"error": "..."}
                    val json = org.json.JSONObject(rawErrorBody)
                    json.optString("error", "Server-Fehler ($code)")
                } catch (_: Exception) {
                    // Falls es kein JSON ist (z.B. HTML-Fehlerseite)
                    "Fehler ($code): ${if (rawErrorBody.length > 100) rawErrorBody.take(100) + "..." else rawErrorBody}"
                }
            } else {
                "Server-Fehler ($code)"
            }
        } else {
            e.localizedMessage ?: "Verbindungsfehler"
        }
    }

    /**
     * Always returns a string, never throws. With no network, after a timeout or on any error it
     * returns "Unbekannter Ort".
     */
    suspend fun getAddressFromLocation(lat: Double, lng: Double): String = withContext(Dispatchers.IO) {
        if (!isNetworkAvailable()) return@withContext "Unbekannter Ort"
        
        try {
            withTimeoutOrNull(3000) {
                // The geocoder blocks and does not heed cancellation, so it runs apart and only
                // this wait for it is cut off.
                viewModelScope.async(Dispatchers.IO) { lookupAddress(this@TripecViewModel, lat, lng) }.await()
            } ?: "Unbekannter Ort"
        } catch (e: Exception) { 
            "Unbekannter Ort" 
        }
    }

    /**
     * Counts only Wi-Fi, cellular and Ethernet transports as online. No active network, or any
     * other transport, gives false.
     */
    private fun isNetworkAvailable(): Boolean {
        // Zugriff auf ConnectivityManager über den Application-Kontext
        val connectivityManager = getApplication<Application>().getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val activeNetwork = connectivityManager.getNetworkCapabilities(network) ?: return false
        
        return when {
            activeNetwork.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) -> true
            activeNetwork.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) -> true
            activeNetwork.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET) -> true
            else -> false
        }
    }

    /**
     * `distance` is in meters. `onComplete(false)` comes only from the free limit or from a failed
     * database write. Every stored trip reports true, even when only stored locally.
     */
    fun saveTrip(distance: Float, durationSeconds: Long, startTime: Long, endTime: Long, routeJson: String?, onComplete: (Boolean) -> Unit = {}) {
        // Both conditions must hold: 8 m in 3 s is dropped, but 8 m in 60 s is kept.
        if (distance < 10f && durationSeconds < 5) {
            onComplete(true) // Trip ignoriert, aber als "Erfolg" für den Service markieren
            return
        }
        // Counts the merged list, including local trips not yet uploaded.
        if (!isPro.value && trips.value.size >= 3) {
            _error.value = "Kostenloses Limit von 3 Fahrten erreicht. Hol dir Tripec+ für unbegrenztes Tracking!"
            onComplete(false)
            return
        }

        val t = _token.value 
        // Example: 5000 m in 1800 s gives 5 km / 0.5 h = 10 km/h. Zero seconds gives 0 instead of
        // dividing by zero.
        val avgSpeed = if (durationSeconds > 0) (distance / 1000.0) / (durationSeconds / 3600.0) else 0.0
        // The server reads these times, so they are written with Latin digits whatever the locale.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        
        viewModelScope.launch {
            _isLoading.value = true
            var sName: String? = null
            var eName: String? = null
            
            val points = MapUtils.parseRoute(routeJson)
            // Both addresses are looked up at the same time, each with its own 3-second limit, so
            // the wait lasts about 3 seconds at most.
            if (points.isNotEmpty() && isNetworkAvailable()) {
                coroutineScope {
                    val sJob = async { getAddressFromLocation(points.first().latitude, points.first().longitude) }
                    val eJob = async { getAddressFromLocation(points.last().latitude, points.last().longitude) }
                    
                    // Blockierend auf Ergebnis, aber der Name-Fetcher hat eigenes Timeout
                    sName = sJob.await()
                    eName = eJob.await()
                }
            }

            val trip = Trip(
                start_time = dateFormat.format(Date(startTime)),
                end_time = dateFormat.format(Date(endTime)),
                distance_km = distance / 1000.0,
                duration_seconds = durationSeconds,
                avg_speed_kmh = avgSpeed,
                // Fallback: Startort ist direkt gesetzt, falls Name nicht geladen werden konnte
                start_location_name = sName ?: "Fahrt vom ${SimpleDateFormat("dd.MM", Locale.getDefault()).format(Date(startTime))}",
                end_location_name = eName,
                route_json = routeJson
            )

            try {
                // The row is written as unsynced before any upload. When the upload fails, the row
                // stays behind for the next sync.
                val localId = tripDao.insertTrip(TripEntity.fromTrip(trip, isSynced = false))
                
                if (t == null || !isNetworkAvailable()) {
                    _error.value = if (t == null) "Fahrt lokal gespeichert (nicht angemeldet)." else "Offline: Fahrt lokal gespeichert."
                    refreshTrips()
                    onComplete(true) // Hier 'true', da Fahrt gespeichert wurde
                } else {
                    try {
                        val remoteTrip = api.saveTrip("Bearer $t", trip)
                        if (remoteTrip.error == null) {
                            val updatedTrip = trip.copy(id = remoteTrip.id, share_uuid = remoteTrip.share_uuid)
                            // The insert returns the new row id, which is copied in so this update
                            // hits the same row. The row is then marked synced and leaves the
                            // unsynced flow.
                            tripDao.updateTrip(TripEntity.fromTrip(updatedTrip, isSynced = true).copy(localId = localId.toInt()))
                            refreshTrips()
                            onComplete(true)
                        } else {
                            // The row stays unsynced. Only the message differs from an exception.
                            _error.value = "Server-Fehler: Die Fahrt wurde lokal gespeichert."
                            onComplete(true)
                        }
                    } catch (e: Exception) {
                        _error.value = "Offline: Die Fahrt wurde lokal gespeichert."
                        onComplete(true)
                    }
                }
            } catch (e: Exception) {
                _error.value = "Fehler beim Speichern der Fahrt: ${e.localizedMessage ?: "Datenbankfehler"}"
                onComplete(false)
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Writes one CSV line per trip in the merged list into the public Downloads folder and reports
     * the full path. The ID column falls back to the local row id for trips not yet uploaded. With
     * no trips, no file is written.
     */
    fun exportData(onSuccess: (String) -> Unit) {
        if (!isPro.value) {
            _error.value = "Export ist ein Tripec+ Feature."
            return
        }
        viewModelScope.launch {
            try {
                val currentTrips = trips.value
                if (currentTrips.isEmpty()) {
                    onSuccess("Keine Fahrten zum Exportieren vorhanden.")
                    return@launch
                }

                val csvHeader = "ID,Start,Ende,Distanz(km),Dauer(s),Durchschnittsgeschw.(km/h),Startort\n"
                val csvData = currentTrips.joinToString("\n") { trip ->
                    "${trip.id ?: trip.localId},${trip.start_time},${trip.end_time},${trip.distance_km},${trip.duration_seconds},${trip.avg_speed_kmh},\"${trip.start_location_name ?: ""}\""
                }

                val fullCsv = csvHeader + csvData
                // The time in the file name is in minutes, so a second export within the same
                // minute gets the same file name.
                val fileName = "Tripec_Export_${SimpleDateFormat("yyyyMMdd_HHmm", Locale.getDefault()).format(Date())}.csv"
                val downloadsDir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS)
                val file = java.io.File(downloadsDir, fileName)
                
                file.writeText(fullCsv)
                onSuccess("Export erfolgreich: ${file.absolutePath}")
            } catch (e: Exception) {
                _error.value = "Export fehlgeschlagen: ${e.localizedMessage}"
            }
        }
    }

    fun clearError() { _error.value = null }
    fun showError(message: String) { _error.value = message }
    /**
     * The tracking service reports through this, and the subscription loop reads the flag.
     */
    fun setTrackingStatus(active: Boolean) { _isTracking.value = active }
    fun resetTripStats() { _isTracking.value = false }
    fun setAppTerminated(terminated: Boolean) { _isAppTerminated.value = terminated }

    /**
     * Cancels both loops and clears the session and in-memory state. Unsynced trips stay in the
     * database, and `login` removes them when a different account signs in next.
     */
    fun logout() { 
        banCheckJob?.cancel()
        subCheckJob?.cancel()
        sessionManager.clearSession()
        _user.value = null
        _token.value = null
        _trips.value = emptyList()
        _remoteTrips.value = emptyList()
        _publishedTrips.value = emptyList()
        _friends.value = emptyList()
        _socialSettings.value = null
    }
}
