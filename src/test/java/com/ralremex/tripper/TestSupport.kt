/*
 * Helpers shared by the Robolectric tests: waits for Compose text, ways to run the main looper,
 * where the view model's coroutines resume, and ways to swap the view model's server or the
 * network it sees. waitForText, awaitMain and settle poll against the wall clock, while passTime
 * moves the looper's own clock forward. useServer and unreachableServer together let a test cut a
 * view model off from Backend and later point it back.
 */
package com.ralremex.tripper

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import com.ralremex.tripper.api.TripecApi
import com.ralremex.tripper.ui.TripecViewModel
import java.time.Duration
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Waits, while the app talks to the stub server, until a node shows the text. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) {
    // On timeout the unmerged semantics tree is printed before the failure is rethrown, so the log
    // shows what the screen held instead of the text.
    try { waitUntil(10_000) { onAllNodesWithText(text, substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() } }
    catch (e: Throwable) { println("DEBUGTREE " + onRoot(useUnmergedTree = true).printToString()); throw e }
}

/** Lets the main looper's clock run on, for the view model's timed work. */
fun ComposeTestRule.passTime(seconds: Long) {
    // idleFor runs every task that falls due within the span, delayed ones included, and
    // waitForIdle then lets Compose catch up with the changed state.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    waitForIdle()
}

/**
 * Returns the matching unmerged nodes as a list, empty when none match.
 */
fun ComposeTestRule.onAllNodesWithTextUnmerged(text: String) =
    onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes()

/** Runs the main looper, where the view model's coroutines resume, until the condition holds. */
fun awaitMain(condition: () -> Boolean) {
    // The 10 second limit is wall-clock time; the short sleep gives the network threads time to
    // answer between passes over the looper.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in 10 s" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Points the view model's API at another server, such as one that is down. */
fun TripecViewModel.useServer(url: okhttp3.HttpUrl) {
    // Reflection replaces the private field named "api", so the view model's later calls go to the
    // new URL; renaming that field breaks this helper.
    TripecViewModel::class.java.getDeclaredField("api").apply { isAccessible = true }.set(
        this,
        Retrofit.Builder().baseUrl(url).addConverterFactory(GsonConverterFactory.create()).build().create(TripecApi::class.java)
    )
}

/** Runs the main looper for a while, until the requests a view model starts on its own are answered. */
fun settle() {
    // Always runs for the full 500 ms, since it has no condition to stop on early.
    val end = System.currentTimeMillis() + 500
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** A server that drops every connection at once, as an unreachable one fails. */
fun unreachableServer(): okhttp3.HttpUrl = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
        // DISCONNECT_AT_START closes each connection before any response, so every call fails with
        // an I/O error.
        override fun dispatch(request: RecordedRequest) = MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
    }
}.url("/api/")

/**
 * Online gives the active network a Wi-Fi transport; offline leaves it capabilities with no
 * transport at all.
 */
fun setOnline(online: Boolean) {
    val manager = ApplicationProvider.getApplicationContext<Application>().getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    if (online) shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
}
