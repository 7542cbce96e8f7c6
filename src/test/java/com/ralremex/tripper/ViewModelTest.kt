package com.ralremex.tripper

import android.app.Application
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
import com.ralremex.tripper.ui.TripecViewModel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The view model's rules and error paths against the stub server. */
@RunWith(AndroidJUnit4::class)
class ViewModelTest {
    @get:Rule val backend = Backend
    private val app = ApplicationProvider.getApplicationContext<Application>()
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
        awaitMain { loggedIn }
        settle()
        assertEquals(email, SessionManager(app).getUser()?.email)

        var saved: Boolean? = null
        vm.saveTrip(1500f, 600, 1_700_000_000_000, 1_700_000_600_000, route) { saved = it }
        awaitMain { saved != null && Backend.server.tripsOf(email).isNotEmpty() }
        assertEquals(true, saved)
        assertEquals(1.5, Backend.server.tripsOf(email).single()["distance_km"].asDouble, 1e-9)
        val row = runBlocking { AppDatabase.getDatabase(app).tripDao().getUnsyncedTrips() }
        assertTrue(row.isEmpty())
    }

    @Test
    fun sessionSurvivesUntilCleared() {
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
        awaitMain { vm.token.value == null }
        assertFalse(SessionManager(app).isLoggedIn())
        assertNull(vm.user.value)
    }

    @Test
    fun jsonErrorBodyGivesServerMessage() {
        Backend.signIn()
        val vm = watchedViewModel()
        settle()
        vm.saveTrip(1500f, 600, 1_700_000_000_000, 1_700_000_600_000, route)
        awaitMain { vm.trips.value.firstOrNull()?.id != null }
        vm.clearError()
        // The stub refuses feed changes of unpublished trips with {"error": "..."}.
        vm.toggleFeed(vm.trips.value.first())
        awaitMain { vm.error.value != null }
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
        vm.renameTrip(vm.trips.value.first(), "Zur Arbeit")
        awaitMain { vm.trips.value.first().custom_name == "Zur Arbeit" }
    }

    @Test
    fun nonJsonErrorBodyIsCutTo100Characters() {
        val html = MockWebServer().apply { enqueue(MockResponse().setResponseCode(502).setBody("<html>" + "x".repeat(200))) }
        Backend.signIn()
        val vm = TripecViewModel(app)
        settle()
        vm.useServer(html.url("/api/"))
        vm.updateSocialSettings(false)
        awaitMain { vm.error.value?.startsWith("Einstellungen") == true }
        assertEquals("Einstellungen konnten nicht gespeichert werden: Fehler (502): <html>" + "x".repeat(94) + "...", vm.error.value)
        html.shutdown()
    }

    @Test
    fun tinyTripIsSkippedButReportedDone() {
        val email = Backend.signIn()
        val vm = TripecViewModel(app)
        var done: Boolean? = null
        vm.saveTrip(5f, 3, 1_700_000_000_000, 1_700_000_003_000, route) { done = it }
        assertEquals(true, done)
        shadowOf(Looper.getMainLooper()).idle()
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
        assertNull(local.id)
        assertTrue(local.start_location_name!!.startsWith("Fahrt vom"))

        setOnline(true)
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
        repeat(3) { runBlocking { RetrofitClient.instance.saveTrip(token, Trip(start_time = "2024-05-0$it 10:00:00", end_time = "2024-05-0$it 11:00:00", distance_km = 12.0, duration_seconds = 3600)) } }
        val vm = watchedViewModel()
        awaitMain { vm.trips.value.size == 3 }

        var saved: Boolean? = null
        vm.saveTrip(1500f, 600, 1_700_001_000_000, 1_700_001_600_000, route) { saved = it }
        assertEquals(false, saved)
        assertEquals("Kostenloses Limit von 3 Fahrten erreicht. Hol dir Tripec+ für unbegrenztes Tracking!", vm.error.value)
        assertEquals(3, Backend.server.tripsOf(email).size)
    }
}
