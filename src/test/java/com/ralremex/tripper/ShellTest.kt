/*
 * Drives MainActivity through Compose test rules against the stub server in Backend, covering the
 * first start, sign-in, sign-out, runtime permissions and the notices the server sends on start.
 * Each class orders its rules so Backend starts first, then any rule that stores a session or sets
 * a server notice, and the activity last, so MainActivity meets that state when it launches. Tests
 * wait for text with waitForText and move time on with the Compose main clock or passTime, because
 * answers from the server arrive asynchronously.
 */
package com.ralremex.tripper

import android.Manifest
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralremex.tripper.api.SessionManager
import com.ralremex.tripper.api.User
import com.ralremex.tripper.ui.TripecViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Start, sign-in and the first-start chain, through MainActivity against the stub server. */
@RunWith(AndroidJUnit4::class)
class ShellTest {
    /**
     * Order 0 makes Backend the outermost rule, so whatever it sets up is in place before the
     * activity at order 2 is launched, and it is torn down only after the activity is.
     */
    @get:Rule(order = 0) val backend = Backend
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The splash is checked first, then 2100 ms pass on the Compose main clock so the onboarding
     * screen and its start button are there to press.
     */
    private fun passSplashAndOnboarding() {
        compose.onNodeWithText("by Example Studio").assertExists()
        compose.mainClock.advanceTimeBy(2100)
        compose.onNodeWithText("Los geht's").performClick()
    }

    /** Back on main leaves the app: nothing of the sign-in chain stays below main. */
    private fun backLeavesTheApp() {
        // Pressing back through the dispatcher runs any callbacks the screens registered, and
        // isFinishing turns true only if none of them took the press, that is, if no earlier
        // screen is left to return to.
        val activity = compose.activity
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun registerOpensMainAndBackLeavesTheApp() {
        passSplashAndOnboarding()
        compose.onNodeWithText("Noch kein Konto? Registrieren").performClick()
        compose.onNodeWithText("Vollständiger Name").performTextInput("Erika Muster")
        // The nanoTime suffix gives each run a new address, so the registration never collides
        // with an account made earlier on the same server.
        compose.onNodeWithText("E-Mail").performTextInput("erika${System.nanoTime()}@example.org")
        compose.onNodeWithText("Passwort").performTextInput("geheim")
        // Exact text plus a click action picks the submit button out of other nodes that show the
        // same word.
        compose.onNode(hasText("Registrieren") and hasClickAction()).performClick()
        compose.waitForText("Start Trip")
        backLeavesTheApp()
    }

    @Test
    fun loginShowsErrorsThenOpensMain() {
        // newUser returns the email of an account the stub server knows; "secret" is the password
        // that logs it in, as the last step shows.
        val email = Backend.newUser()
        passSplashAndOnboarding()
        compose.onNodeWithText("Anmelden").performClick()
        // The empty-field message is asserted right away, without waiting, so it comes from the
        // form's own check rather than from a server answer.
        compose.onNodeWithText("Bitte E-Mail und Passwort eingeben.").assertExists()

        compose.onNodeWithText("E-Mail").performTextInput(email)
        compose.onNodeWithText("Passwort").performTextInput("falsch")
        compose.onNodeWithText("Anmelden").performClick()
        // This message waits on the server's answer to the wrong password, hence waitForText
        // rather than assertExists.
        compose.waitForText("Login fehlgeschlagen: E-Mail oder Passwort falsch.")

        // The field still holds the wrong password, so it is cleared first; typing alone would
        // append to it.
        compose.onNodeWithText("Passwort").performTextClearance()
        compose.onNodeWithText("Passwort").performTextInput("secret")
        compose.onNodeWithText("Anmelden").performClick()
        compose.waitForText("Start Trip")
        backLeavesTheApp()
    }
}

/** Main, its permissions, logout and the ban check, started with a stored session. */
@RunWith(AndroidJUnit4::class)
class SignedInShellTest {
    /**
     * One Session instance serves as the rule and as the source of session.email, so a test can
     * find the account that rule signed in.
     */
    private val session = Session()
    @get:Rule(order = 0) val backend = Backend
    /**
     * Order 1 runs after Backend and before the activity launches, so MainActivity starts with a
     * stored session.
     */
    @get:Rule(order = 1) val signIn = session
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun storedSessionOpensMainAndAsksForPermissions() {
        compose.waitForText("Start Trip")
        // The shadow records the activity's permission requests, which Robolectric never shows as
        // a dialog.
        val shadowActivity = shadowOf(compose.activity)
        val request = shadowActivity.lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        assertTrue(request.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))

        // Once every foreground permission is granted, background location is asked for.
        shadowOf(compose.activity.application).grantPermissions(*request.requestedPermissions)
        // Robolectric does not deliver the result itself, so the callback is called by hand; an
        // IntArray of zeros reports every permission granted, because PERMISSION_GRANTED is 0.
        compose.activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size)
        )
        compose.waitForIdle()
        // The follow-up request must hold background location and nothing else.
        assertEquals(
            listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
            shadowActivity.lastRequestedPermission.requestedPermissions.toList()
        )
    }

    @Test
    fun logOutFromSettings() {
        compose.waitForText("Start Trip")
        compose.onNodeWithText("Settings").performClick()
        // The signed-in address on Settings shows the account has loaded before logout is pressed.
        compose.waitForText(session.email)
        compose.onNodeWithText("Abmelden").performClick()
        compose.waitForText("Noch kein Konto? Registrieren")
        // A SessionManager built after the logout finds no token.
        assertNull(SessionManager(compose.activity).getToken())
    }

    @Test
    fun bannedAccountIsLoggedOutWithMessage() {
        compose.waitForText("Start Trip")
        // A refresh answered after the ban check would clear its message.
        settle()
        Backend.server.ban(session.email)
        // passTime moves the main looper's clock on so the view model's timed work runs after the
        // ban.
        compose.passTime(31)
        compose.waitForText("Dein Konto wurde gesperrt.")
        // After the ban the user is back on the sign-in screen.
        compose.onNodeWithText("Noch kein Konto? Registrieren").assertExists()
    }
}

/** The server's notices, read when the app starts: the version check and the announcement. */
@RunWith(AndroidJUnit4::class)
class RetiredVersionTest {
    @get:Rule(order = 0) val backend = Backend
    /**
     * Setting the notice before the activity starts and clearing it afterwards keeps it away from
     * the other classes, which share the one Backend.server.
     */
    @get:Rule(order = 1) val retire = object : ExternalResource() {
        override fun before() = Backend.server.retireVersion("1.1")
        override fun after() = Backend.server.clearNotices()
    }
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun retiredVersionShowsMessageThenEndsApp() {
        // substring is set because the notice holds more text than this sentence.
        compose.waitForText("Diese Version der App wird nicht mehr unterstützt.", substring = true)
        // The app stays open while the message shows and finishes only once four seconds of looper
        // time have passed.
        assertTrue(!compose.activity.isFinishing)
        compose.passTime(4)
        assertTrue(compose.activity.isFinishing)
    }
}

/**
 * Shows the server's announcement on start and checks that a dismissal is remembered.
 */
@RunWith(AndroidJUnit4::class)
class AnnouncementTest {
    @get:Rule(order = 0) val backend = Backend
    @get:Rule(order = 1) val announce = object : ExternalResource() {
        // The nanoTime id makes each run's announcement new, so a dismissal stored by an earlier
        // run cannot hide it.
        override fun before() = Backend.server.announce("a-${System.nanoTime()}", "Neu in Tripec", "Jetzt mit Statistiken.")
        override fun after() = Backend.server.clearNotices()
    }
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun dismissedAnnouncementStaysHiddenAfterRestart() {
        compose.waitForText("Neu in Tripec")
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Neu in Tripec").assertDoesNotExist()

        // A new view model, as after a restart, reads the dismissal back.
        val restarted = TripecViewModel(ApplicationProvider.getApplicationContext())
        // One second of looper time lets the new view model finish reading its notices before its
        // announcement is checked.
        compose.passTime(1)
        assertNull(restarted.announcement.value)
    }
}

/**
 * Starts with a stored session whose token the stub server does not accept.
 */
@RunWith(AndroidJUnit4::class)
class ExpiredSessionTest {
    @get:Rule(order = 0) val backend = Backend
    /**
     * Saved before the activity launches, so the app starts as if signed in with this token.
     */
    @get:Rule(order = 1) val staleSession = object : ExternalResource() {
        override fun before() = SessionManager(ApplicationProvider.getApplicationContext())
            .saveSession("expired-token", User(1, "old@example.org", "Old Driver"))
    }
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun rejectedTokenLogsOutWithMessage() {
        compose.waitForText("Noch kein Konto? Registrieren")
        // Which failed call's message shows last depends on the order of the answers.
        compose.waitUntil(10_000) { ViewModelProvider(compose.activity)[TripecViewModel::class.java].error.value != null }
        assertNull(SessionManager(compose.activity).getToken())
    }
}

/**
 * Home's last and recent trips and the screens they lead to.
 */
@RunWith(AndroidJUnit4::class)
class HomeTest {
    @get:Rule(order = 0) val backend = Backend
    /**
     * The account starts with two trips, one of them built with the name Hamburg.
     */
    @get:Rule(order = 1) val signIn = Session(trips = listOf(sampleTrip("Hamburg"), sampleTrip()))
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun homeShowsLastAndRecentTripsAndLeadsOn() {
        compose.waitForText("Recent trips (2)")
        compose.onNodeWithText("Last trip").assertExists()
        // useUnmergedTree is needed when the description sits on a child whose semantics are
        // merged into its parent.
        compose.onNodeWithContentDescription("Fahrt Karte", useUnmergedTree = true).assertExists()
        compose.onNodeWithText("View History").performClick()
        compose.waitForText("My Trip")
        // Record leads back to the screen that lists the trips.
        compose.onNodeWithText("Record").performClick()

        // The last trip's card, then its row among the recent trips.
        compose.waitForText("Hamburg")
        compose.onAllNodesWithText("Hamburg")[1].performClick()
        // The trip's detail opens, and Zurück returns to home with both trips still counted.
        compose.waitForText("Potsdam")
        compose.onNodeWithContentDescription("Zurück").performClick()
        compose.waitForText("Recent trips (2)")
    }
}
