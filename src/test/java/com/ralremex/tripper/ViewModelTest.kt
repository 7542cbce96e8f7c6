/*
 * Exercises TripecViewModel, SessionManager and TripRepository without a screen, against Backend's
 * stub server or a MockWebServer swapped in through useServer. Each test builds a view model,
 * waits with awaitMain or settle for its coroutines to resume on the main looper, then checks what
 * the server recorded, the local trip table or the view model's state. Trips that cannot be
 * uploaded stay in the local table as unsynced rows until a later upload succeeds, and several
 * tests check that the list and the server agree after login, logout, refusal and retry.
 */
package com.ralremex.tripper

import android.app.Application
import android.location.Address
import android.location.Geocoder
import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralremex.tripper.api.LoginRequest
import com.ralremex.tripper.api.RetrofitClient
import com.ralremex.tripper.api.SessionManager
import com.ralremex.tripper.api.Trip
import com.ralremex.tripper.api.User
import com.ralremex.tripper.data.AppDatabase
import com.ralremex.tripper.data.TripEntity
import com.ralremex.tripper.data.TripRepository
import com.ralremex.tripper.ui.TripecViewModel
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** A geocoder that never answers in time, as a hanging geocoding service. */
@Implements(Geocoder::class)
class HangingGeocoder {
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> {
        Thread.sleep(20_000)
        return emptyList()
    }
}

/** The view model's rules and error paths against the stub server. */
@RunWith(AndroidJUnit4::class)
class ViewModelTest {
    @get:Rule val backend = Backend
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Two points 0.009 degrees of latitude apart, about one kilometre.
     */
    private val route = """[{"lat":52.52,"lng":13.405},{"lat":52.529,"lng":13.405}]"""

    /** A view model whose trips list is watched, as a screen would watch it. */
    private fun watchedViewModel() = TripecViewModel(app).also { vm ->
        vm.viewModelScope.launch { vm.trips.collect {} }
    }

    @Test
    fun loginStoresSessionAndTripIsUploaded() {
        val email = Backend.newUser()
        val vm = watchedViewModel()
        var loggedIn = false
        vm.login(LoginRequest(email, "secret")) { loggedIn = true }
        // awaitMain waits for the login callback; settle then gives the requests started after
        // login time to be answered.
        awaitMain { loggedIn }
        settle()
        assertEquals(email, SessionManager(app).getUser()?.email)

        var saved: Boolean? = null
        // A locale that writes its own digits: the server still gets times in Latin digits.
        val locale = Locale.getDefault()
        // try/finally puts the default locale back even if saveTrip throws, so the other tests
        // keep it.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"))
        // The arguments are 1500 m over 600 s, with end 600,000 ms after start; the 1500 m reach
        // the server as distance_km 1.5.
        try { vm.saveTrip(1500f, 600, 1_700_000_000_000, 1_700_000_600_000, route) { saved = it } } finally { Locale.setDefault(locale) }
        awaitMain { saved != null && Backend.server.tripsOf(email).isNotEmpty() }
        assertEquals(true, saved)
        assertEquals(1.5, Backend.server.tripsOf(email).single()["distance_km"].asDouble, 1e-9)
        // The pattern accepts only ASCII digits in a date, a space and an eight-character time.
        assertTrue(Backend.server.tripsOf(email).single()["start_time"].asString.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9:]{8}")))
        // An empty unsynced list shows the uploaded row was marked as synced.
        val row = runBlocking { AppDatabase.getDatabase(app).tripDao().getUnsyncedTrips() }
        assertTrue(row.isEmpty())

        // Logging out leaves nothing of the account's trips in the list.
        awaitMain { vm.trips.value.singleOrNull()?.id != null }
        vm.logout()
        awaitMain { vm.trips.value.isEmpty() }
    }

    @Test
    fun anotherAccountNeitherSeesNorUploadsTheLocalTrips() {
        Backend.signIn()
        val vm = watchedViewModel()
        settle()
        // An unsynced local trip is added while the first account is signed in, then that account
        // logs out.
        runBlocking { AppDatabase.getDatabase(app).tripDao().insertTrip(TripEntity.fromTrip(sampleTrip("Lokal"), isSynced = false)) }
        vm.logout()
        val other = Backend.newUser()
        var loggedIn = false
        vm.login(LoginRequest(other, "secret")) { loggedIn = true }
        awaitMain { loggedIn }
        settle()
        // The second account's server list stays empty and the view model lists none of the first
        // account's trips.
        assertTrue(Backend.server.tripsOf(other).isEmpty())
        assertTrue(vm.trips.value.isEmpty())
    }

    @Test
    fun refusedUploadAndFeedChangeLeaveTheListRight() {
        // A local trip whose row id is the number of the server's trip.
        runBlocking { AppDatabase.getDatabase(app).tripDao().insertTrip(TripEntity.fromTrip(sampleTrip("Lokal"), isSynced = false)) }
        // Counts GET /api/trips, so the test can prove the refused upload caused no second
        // refresh.
        val listed = AtomicInteger()
        val server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                // Any request not named here, the trip upload included, gets a 500.
                override fun dispatch(request: RecordedRequest) = when ("${request.method} ${request.path}") {
                    "POST /api/auth/login" -> MockResponse().setBody("""{"accessToken":"t","user":{"id":1,"email":"a@example.org","full_name":"A"}}""")
                    "GET /api/trips" -> MockResponse().also { listed.incrementAndGet() }
                        .setBody("""[{"id":1,"start_time":"2024-05-02 10:00:00","end_time":"2024-05-02 11:00:00","distance_km":3.0,"duration_seconds":3600}]""")
                    "POST /api/trips/1/feed" -> MockResponse().setBody("""{"error":"Feed ist gesperrt."}""")
                    else -> MockResponse().setResponseCode(500)
                }
            }
        }
        val vm = watchedViewModel()
        vm.useServer(server.url("/api/"))
        vm.login(LoginRequest("a@example.org", "secret")) {}
        // Two trips: the server's, with id 1, and the local unsynced one, with no id.
        awaitMain { vm.trips.value.size == 2 }
        settle()
        // The upload the server refused started no further refresh.
        assertEquals(1, listed.get())
        // The server's trip comes first and the local one, without an id, after it.
        assertEquals(listOf(1, null), vm.trips.value.map { it.id })

        vm.clearError()
        // The feed call answers 200 but with an error body; its message must still be shown and
        // is_on_feed must stay false.
        vm.toggleFeed(vm.trips.value.first())
        awaitMain { vm.error.value != null }
        assertEquals("Feed ist gesperrt.", vm.error.value)
        assertFalse(vm.trips.value.first().is_on_feed)
        server.shutdown()
    }

    @Test
    @Config(shadows = [HangingGeocoder::class])
    fun hangingGeocoderHoldsTheSaveOnlyForItsTimeout() {
        val email = Backend.signIn()
        val vm = watchedViewModel()
        settle()
        var saved: Boolean? = null
        vm.saveTrip(1500f, 600, 1_700_000_000_000, 1_700_000_600_000, route) { saved = it }
        awaitMain { saved != null }
        // The save finishes inside awaitMain's 10 seconds although the geocoder sleeps 20, and the
        // start falls back to "Unbekannter Ort".
        assertEquals("Unbekannter Ort", Backend.server.tripsOf(email).single()["start_location_name"].asString)
    }

    @Test
    fun repositoryRefreshKeepsOneRowATrip() {
        Backend.signIn()
        val token = SessionManager(app).getToken()
        // One trip is stored straight through the API, bypassing the view model and the local
        // table.
        runBlocking { RetrofitClient.instance.saveTrip("Bearer $token", sampleTrip()) }
        val repository = TripRepository(RetrofitClient.instance, AppDatabase.getDatabase(app).tripDao())
        runBlocking { repeat(2) { repository.refreshTrips(token) } }
        // Two refreshes of the same server trip leave one row, not two.
        assertEquals(1, runBlocking { repository.getTrips().first() }.size)
    }

    @Test
    fun sessionSurvivesUntilCleared() {
        // Each SessionManager below is new, so the session has to outlive the instance that saved
        // it.
        SessionManager(app).saveSession("t-1", User(7, "a@example.org", "A"))
        val restored = SessionManager(app)
        assertEquals(User(7, "a@example.org", "A"), restored.getUser())
        assertTrue(restored.isLoggedIn())
        restored.clearSession()
        assertFalse(SessionManager(app).isLoggedIn())
        assertNull(SessionManager(app).getUser())
    }

    @Test
    fun unauthorizedAnswerLogsOut() {
        SessionManager(app).saveSession("unknown-token", User(1, "x@example.org", "X"))
        val vm = TripecViewModel(app)
        // The stub server rejects the token, and the view model's start-up requests then clear the
        // token flow.
        awaitMain { vm.token.value == null }
        assertFalse(SessionManager(app).isLoggedIn())
        assertNull(vm.user.value)
    }

    @Test
    fun jsonErrorBodyGivesServerMessage() {
        Backend.signIn()
        val vm = watchedViewModel()
        settle()
        // Saved without a callback; the waits below go by the list instead.
        vm.saveTrip(1500f, 600, 1_700_000_000_000, 1_700_000_600_000, route)
        awaitMain { vm.trips.value.firstOrNull()?.id != null }
        vm.clearError()
        // The stub refuses feed changes of unpublished trips with {"error": "..."}.
        vm.toggleFeed(vm.trips.value.first())
        awaitMain { vm.error.value != null }
        // The view model puts its own prefix before the text the server sent under "error".
        assertEquals("Feed-Status konnte nicht geändert werden: Fahrt ist nicht veröffentlicht.", vm.error.value)
    }

    // The detail's rename dialog calls this; its text field cannot be driven under Robolectric.
    @Test
    fun renamedTripShowsNewName() {
        Backend.signIn()
        val vm = watchedViewModel()
        settle()
        vm.saveTrip(1500f, 600, 1_700_000_000_000, 1_700_000_600_000, route)
        awaitMain { vm.trips.value.firstOrNull()?.id != null }
        // The list shows the new name once the rename has been answered.
        vm.renameTrip(vm.trips.value.first(), "Zur Arbeit")
        awaitMain { vm.trips.value.first().custom_name == "Zur Arbeit" }
    }

    @Test
    fun nonJsonErrorBodyIsCutTo100Characters() {
        // The 502 body is "<html>" followed by 200 x's, 206 characters in all.
        val html = MockWebServer().apply { enqueue(MockResponse().setResponseCode(502).setBody("<html>" + "x".repeat(200))) }
        Backend.signIn()
        val vm = TripecViewModel(app)
        settle()
        vm.useServer(html.url("/api/"))
        vm.updateSocialSettings(false)
        awaitMain { vm.error.value?.startsWith("Einstellungen") == true }
        // The first 100 characters are "<html>" (6) and 94 x's, and "..." marks the cut.
        assertEquals("Einstellungen konnten nicht gespeichert werden: Fehler (502): <html>" + "x".repeat(94) + "...", vm.error.value)
        html.shutdown()
    }

    @Test
    fun tinyTripIsSkippedButReportedDone() {
        val email = Backend.signIn()
        val vm = TripecViewModel(app)
        var done: Boolean? = null
        // 5 m over 3 s counts as tiny; the callback fires with true before the looper has run at
        // all.
        vm.saveTrip(5f, 3, 1_700_000_000_000, 1_700_000_003_000, route) { done = it }
        assertEquals(true, done)
        shadowOf(Looper.getMainLooper()).idle()
        // Nothing was written locally or uploaded for the tiny trip.
        assertTrue(runBlocking { AppDatabase.getDatabase(app).tripDao().getUnsyncedTrips() }.isEmpty())
        assertTrue(Backend.server.tripsOf(email).isEmpty())
    }

    @Test
    fun offlineTripIsKeptThenSynced() {
        val email = Backend.signIn()
        val vm = watchedViewModel()
        settle()
        // Offline: no network, and the server cannot be reached either.
        vm.useServer(unreachableServer())
        setOnline(false)
        vm.saveTrip(1500f, 600, 1_700_000_000_000, 1_700_000_600_000, route)
        awaitMain { vm.trips.value.isNotEmpty() }
        val local = vm.trips.value.single()
        // The offline trip has no server id and a fallback start name.
        assertNull(local.id)
        assertTrue(local.start_location_name!!.startsWith("Fahrt vom"))

        setOnline(true)
        // Back online, the view model is pointed at Backend again before the unsynced trips are
        // sent.
        vm.useServer(Backend.server.url.toHttpUrl().resolve("/api/")!!)
        vm.syncUnsyncedTrips()
        awaitMain { Backend.server.tripsOf(email).isNotEmpty() }
        // The fallback start name is looked up again before the upload.
        assertEquals("Unbekannter Ort", Backend.server.tripsOf(email).single()["start_location_name"].asString)
        awaitMain { vm.trips.value.singleOrNull()?.id != null }
    }

    @Test
    fun freeAccountCannotSaveAFourthTrip() {
        val email = Backend.signIn()
        val token = "Bearer ${SessionManager(app).getToken()}"
        // Three trips go straight to the server, each with its own start and end built from the
        // loop index 0 to 2.
        repeat(3) { runBlocking { RetrofitClient.instance.saveTrip(token, Trip(start_time = "2024-05-0$it 10:00:00", end_time = "2024-05-0$it 11:00:00", distance_km = 12.0, duration_seconds = 3600)) } }
        val vm = watchedViewModel()
        awaitMain { vm.trips.value.size == 3 }

        var saved: Boolean? = null
        vm.saveTrip(1500f, 600, 1_700_001_000_000, 1_700_001_600_000, route) { saved = it }
        // saved is false right after the call, with no wait, so the limit is checked before any
        // upload is tried.
        assertEquals(false, saved)
        assertEquals("Kostenloses Limit von 3 Fahrten erreicht. Hol dir Tripec+ für unbegrenztes Tracking!", vm.error.value)
        // The server still holds exactly the three trips saved above.
        assertEquals(3, Backend.server.tripsOf(email).size)
    }
}
