package com.ralremex.tripper

import com.ralremex.tripper.api.LoginRequest
import com.ralremex.tripper.api.RegisterRequest
import com.ralremex.tripper.api.RetrofitClient
import com.ralremex.tripper.api.SessionManager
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
    val server: StubServer = StubServer.start().also { System.setProperty("tripec.server", it.url) }
    private val count = AtomicInteger()

    /** A new account on the stub, so tests do not share state. */
    fun newUser(pro: Boolean = false): String {
        val email = "driver${count.incrementAndGet()}-${System.nanoTime()}@example.org"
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
