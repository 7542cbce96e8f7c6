/*
 * Shares test setup. The Backend rule resets process-wide state before each test, while newUser
 * and signIn create accounts on the stub through the API client. Session builds on signIn to log
 * in before the activity exists and uploads trips such as sampleTrip's, which the tests later find
 * on the stub.
 */
package com.ralremex.tripper

import androidx.lifecycle.ViewModelProvider
import com.ralremex.tripper.api.LoginRequest
import com.ralremex.tripper.api.RegisterRequest
import com.ralremex.tripper.api.RetrofitClient
import com.ralremex.tripper.api.SessionManager
import com.ralremex.tripper.api.Trip
import com.ralremex.tripper.data.AppDatabase
import com.ralremex.tripper.stub.StubServer
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment

/**
 * The stub server for the tests: started once, on 127.0.0.1, before the app first reads its
 * server setting. Put it first in a test's rules.
 */
object Backend : ExternalResource() {
    /**
     * The property is set while the object initialises, so any first access to Backend, such as
     * through its rule, publishes the stub's URL.
     */
    val server: StubServer = StubServer.start().also { System.setProperty("tripec.server", it.url) }
    /**
     * Numbers the generated emails within this run.
     */
    private val count = AtomicInteger()

    /**
     * Robolectric gives each test a new Application, but process-wide singletons would keep the
     * previous one: the view model factory and the app's database, whose file stays as well.
     */
    override fun before() {
        for ((owner, field) in listOf(ViewModelProvider.AndroidViewModelFactory::class.java to "_instance", AppDatabase::class.java to "INSTANCE")) {
            // Both fields are static, so null is passed both as the receiver and as the new value.
            owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        RuntimeEnvironment.getApplication().deleteDatabase("tripec_database")
    }

    /** A new account on the stub, so tests do not share state. */
    fun newUser(pro: Boolean = false): String {
        // The counter and nanoTime together make each address distinct.
        val email = "driver${count.incrementAndGet()}-${System.nanoTime()}@example.org"
        // Every account gets the name Test Driver and the password secret, which signIn's login
        // relies on.
        runBlocking { RetrofitClient.instance.register(RegisterRequest("Test Driver", email, "secret")) }
        if (pro) server.makePro(email)
        return email
    }

    /** Stores a session for a new account, as a earlier login would have, and returns the email. */
    fun signIn(pro: Boolean = false): String {
        val email = newUser(pro)
        val response = runBlocking { RetrofitClient.instance.login(LoginRequest(email, "secret")) }
        SessionManager(RuntimeEnvironment.getApplication()).saveSession(response.accessToken, response.user)
        return email
    }
}

/** A trip of 12.5 km from Berlin to Potsdam, as the app uploads one. */
fun sampleTrip(name: String = "Berlin") = Trip(
    start_time = "2024-05-01 10:00:00", end_time = "2024-05-01 10:30:00", distance_km = 12.5, duration_seconds = 1800,
    avg_speed_kmh = 25.0, start_location_name = name, end_location_name = "Potsdam",
    route_json = """[{"lat":52.52,"lng":13.405},{"lat":52.39,"lng":13.06}]"""
)

/**
 * Signs a new account in, with the given trips on the server, before the activity starts: put it
 * between Backend and the compose rule.
 */
class Session(private val pro: Boolean = false, private val trips: List<Trip> = emptyList()) : ExternalResource() {
    // Set in before, so reading it before the rule has run throws.
    lateinit var email: String

    override fun before() {
        email = Backend.signIn(pro)
        val token = "Bearer ${SessionManager(RuntimeEnvironment.getApplication()).getToken()}"
        // Each trip is uploaded in list order with the new account's token.
        trips.forEach { runBlocking { RetrofitClient.instance.saveTrip(token, it) } }
    }
}
