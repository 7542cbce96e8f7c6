/*
 * Drives account features through the running app against the stub server. The rule order first
 * resets the app singletons, then signs in a fresh account and uploads its trips, and only then
 * launches MainActivity. Some steps set up state straight through the API client with the stored
 * token, and checks read the stub or the API afterwards. SocialSettingsTest skips the activity and
 * drives a TripecViewModel directly.
 */
package com.ralremex.tripper

import android.content.Intent
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralremex.tripper.api.LoginRequest
import com.ralremex.tripper.api.RetrofitClient
import com.ralremex.tripper.api.SessionManager
import com.ralremex.tripper.ui.TripecViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Social, profile, subscription, promo code and statistics, from the bottom bar on. */
@RunWith(AndroidJUnit4::class)
class AccountTest {
    /**
     * Both trips come from sampleTrip at 12.5 km and 1800 s each, which the statistics check adds
     * up.
     */
    private val session = Session(pro = true, trips = listOf(sampleTrip("Ostsee"), sampleTrip("Hamburg")))
    @get:Rule(order = 0) val backend = Backend
    @get:Rule(order = 1) val signIn = session
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so the token is read from the session store on each use, after the Session rule
     * has saved it.
     */
    private val token get() = "Bearer ${SessionManager(compose.activity).getToken()}"

    @Test
    fun socialFeedCommentsAndFriends() {
        val trip = Backend.server.tripsOf(session.email).first()
        // Publishing through the API rather than the UI puts the trip on the feed before the
        // screen opens.
        runBlocking { RetrofitClient.instance.publishTrip(token, trip["id"].asInt) }
        val friend = Backend.newUser()
        compose.waitForText("Social")
        settle()
        compose.onNodeWithText("Social").performClick()
        compose.waitForText("Ostsee")

        // Other accounts' published trips are on the feed too.
        compose.onNode(hasText("Kommentare anzeigen") and hasAnySibling(hasText("Ostsee"))).performClick()
        compose.waitForText("Senden")
        // This sends once with the field still empty, and the comment count checked below shows it
        // did nothing.
        compose.onNodeWithText("Senden").performClick()
        compose.onNodeWithText("Kommentar").performTextInput("Schöne Strecke")
        compose.onNodeWithText("Senden").performClick()
        // Comments appear as author name, colon, text, and every test account is registered as
        // Test Driver.
        compose.waitForText("Test Driver: Schöne Strecke")
        // The blank comment before was never sent.
        assertEquals(1, runBlocking { RetrofitClient.instance.getComments(token, trip["id"].asInt) }.size)

        // An unregistered address makes adding the friend fail with the message awaited next.
        compose.onNodeWithText("E-Mail").performTextInput("nobody@example.org")
        compose.onNodeWithText("Hinzufügen").performClick()
        compose.waitForText("Freund konnte nicht hinzugefügt werden.")
        // The field is found by the address it still holds, and its text is replaced with the
        // friend's email.
        compose.onNode(hasText("nobody@example.org")).performTextReplacement(friend)
        compose.onNodeWithText("Hinzufügen").performClick()
        compose.waitForText("Test Driver ($friend)")
    }

    @Test
    fun profileSwitchesSocialAndDeletesAccount() {
        compose.waitForText("Start Trip")
        compose.onNodeWithText("Settings").performClick()
        compose.waitForText(session.email)
        settle()
        // onNode demands exactly one match, so the social switch must be the screen's only
        // toggleable node. Switching it off removes the Social tab, and switching it on brings it
        // back.
        compose.onNode(isToggleable()).performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithTextUnmerged("Social").isEmpty() }
        compose.onNode(isToggleable()).performClick()
        compose.waitForText("Social")

        compose.onNodeWithText("Konto löschen").performClick()
        // Only the clickable node whose whole text is Löschen is taken, which is the dialog's
        // confirm button.
        compose.onNode(hasText("Löschen") and hasClickAction()).performClick()
        compose.waitForText("Noch kein Konto? Registrieren")
        // The login call throws for the deleted account, and runCatching turns that into a
        // failure.
        assertTrue(runCatching { runBlocking { RetrofitClient.instance.login(LoginRequest(session.email, "secret")) } }.isFailure)
    }

    @Test
    fun subscriptionPromoCodeAndStatistics() {
        compose.waitForText("Start Trip")
        settle()
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Tripec+").performClick()
        compose.waitForText("Plan: TRIPEC+")
        compose.onNodeWithText("Tripec+ ist aktiv.").assertExists()

        compose.onNodeWithText("Promo-Code einlösen").performClick()
        compose.onNodeWithText("Code").performTextInput("SOMMER24")
        compose.onNodeWithText("Einlösen").performClick()
        // The stub turns this code down.
        compose.waitForText("Ungültiger Code")
        compose.onNodeWithText("Zurück").performClick()

        compose.onNodeWithText("Statistiken").performClick()
        // Two trips of 12.5 km give 25.0 km, and 2 × 1800 s = 3600 s give "1 h 0 min".
        compose.waitForText("25.0 km")
        compose.onNodeWithText("2").assertExists()
        compose.onNodeWithText("1 h 0 min").assertExists()
        compose.onNodeWithText("Zurück").performClick()
        compose.waitForText("Status aktualisieren")
    }
}

/** A free account sees the unpaid plan and gets the checkout page with its token. */
@RunWith(AndroidJUnit4::class)
class CheckoutTest {
    private val session = Session()
    @get:Rule(order = 0) val backend = Backend
    @get:Rule(order = 1) val signIn = session
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun checkoutOpensInBrowserAndPaidStatusShowsAfterRefresh() {
        compose.waitForText("Start Trip")
        settle()
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Tripec+").performClick()
        compose.waitForText("Plan: FREE")
        compose.onNodeWithText("Tripec+ holen").performClick()
        val opened = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The page opened in the browser carries the stored session token as its token query
        // parameter.
        assertEquals(SessionManager(compose.activity).getToken(), opened.data!!.getQueryParameter("token"))

        // The plan changes on the stub behind the app's back, so only the refresh can show it.
        Backend.server.makePro(session.email)
        compose.onNodeWithText("Status aktualisieren").performClick()
        compose.waitForText("Tripec+ ist aktiv.")
    }
}

/** Profile settings with the server out of reach. */
@RunWith(AndroidJUnit4::class)
class SocialSettingsTest {
    @get:Rule val backend = Backend

    @Test
    fun failedSaveRestoresOldSettingAndShowsError() {
        Backend.signIn()
        val vm = TripecViewModel(ApplicationProvider.getApplicationContext())
        // The setting must first load as enabled, so that switching it off below is a real change.
        awaitMain { vm.socialSettings.value?.enabled == true }
        settle()
        vm.useServer(unreachableServer())
        vm.updateSocialSettings(false)
        // The new value is in place at once, before the request has failed.
        assertFalse(vm.socialSettings.value!!.enabled)
        awaitMain { vm.error.value != null }
        // Once the error has arrived, the old value is back.
        assertTrue(vm.socialSettings.value!!.enabled)
        assertTrue(vm.error.value!!.startsWith("Einstellungen konnten nicht gespeichert werden: "))
    }
}
