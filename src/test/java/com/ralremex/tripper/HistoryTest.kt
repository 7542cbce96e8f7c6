/*
 * Checks trip history and trip detail through MainActivity for a Tripec+ account holding one
 * sampleTrip on the stub. Tests reach a screen through openHistory or openDetail, act through the
 * UI, and then read the account's trips back from the stub. Where local trips are needed, they go
 * straight into the Room database while the view model points at an unreachable server.
 * FreeAccountTest repeats some of these steps for a free account and expects refusals.
 */
package com.ralremex.tripper

import android.content.Intent
import android.content.pm.ResolveInfo
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralremex.tripper.data.AppDatabase
import com.ralremex.tripper.data.TripEntity
import com.ralremex.tripper.ui.TripecViewModel
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Trip history and trip detail of a Tripec+ account with one trip on the server. */
@RunWith(AndroidJUnit4::class)
class HistoryTest {
    private val session = Session(pro = true, trips = listOf(sampleTrip()))
    @get:Rule(order = 0) val backend = Backend
    @get:Rule(order = 1) val signIn = session
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Read from the stub on every access, so polls see fresh state, and single fails unless the
     * account has exactly one trip.
     */
    private val serverTrip get() = Backend.server.tripsOf(session.email).single()

    private fun openHistory() {
        compose.waitForText("Start Trip")
        compose.onNodeWithText("Trips").performClick()
        compose.waitForText("Berlin")
        // The history refreshes on entry; a refresh also uploads local trips, so let it finish.
        settle()
    }

    private fun openDetail() {
        openHistory()
        compose.onNodeWithText("Berlin").performClick()
        compose.waitForText("Potsdam")
        // The detail fetches the trip anew; its answer must not land after the ones a test waits for.
        settle()
    }

    @Test
    fun historyFavouritesThenDeletesAfterConfirmation() {
        openHistory()
        // The unmerged tree finds the icon itself rather than a parent node it is merged into.
        compose.onNodeWithContentDescription("Favorit", useUnmergedTree = true).performClick()
        awaitMain { serverTrip["is_favorite"].asBoolean }

        compose.onNodeWithContentDescription("Löschen").performClick()
        compose.onNodeWithText("Möchtest du diese Fahrt wirklich löschen?").assertExists()
        // The icon has only a content description, so the text Löschen now matches just the
        // dialog's confirm button.
        compose.onNodeWithText("Löschen").performClick()
        compose.waitForText("Noch keine Fahrten aufgezeichnet.")
        assertTrue(Backend.server.tripsOf(session.email).isEmpty())
    }

    @Test
    fun historyShowsLocalTripUntilSynced() {
        openHistory()
        // The server cannot be reached while the trip is saved, so it stays local.
        val viewModel = ViewModelProvider(compose.activity)[TripecViewModel::class.java]
        viewModel.useServer(unreachableServer())
        // TripEntity.fromTrip with isSynced false stores the trip as not yet uploaded, which the
        // history marks Lokal.
        runBlocking { AppDatabase.getDatabase(compose.activity).tripDao().insertTrip(TripEntity.fromTrip(sampleTrip("Fahrt vom 02.05"), isSynced = false)) }
        compose.waitForText("Lokal")

        // Points the view model back at the stub by resolving /api/ against its URL.
        viewModel.useServer(Backend.server.url.toHttpUrl().resolve("/api/")!!)
        compose.onNodeWithContentDescription("Sync", useUnmergedTree = true).performClick()
        // The server then holds the original trip plus the synced one.
        awaitMain { Backend.server.tripsOf(session.email).size == 2 }
        compose.waitUntil(10_000) { compose.onAllNodesWithTextUnmerged("Lokal").isEmpty() }
    }

    @Test
    fun localOnlyTripIsDeletedFromTheDevice() {
        openHistory()
        ViewModelProvider(compose.activity)[TripecViewModel::class.java].useServer(unreachableServer())
        val dao = AppDatabase.getDatabase(compose.activity).tripDao()
        runBlocking { dao.insertTrip(TripEntity.fromTrip(sampleTrip("Fahrt vom 02.05"), isSynced = false)) }
        compose.waitForText("Lokal")

        // Server trips come first, so the local one has the second delete button.
        compose.onAllNodesWithContentDescription("Löschen")[1].performClick()
        compose.onNodeWithText("Löschen").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithTextUnmerged("Lokal").isEmpty() }
        // No unsynced trip is left on the device, and the stub still has only its own trip.
        assertTrue(runBlocking { dao.getUnsyncedTrips() }.isEmpty())
        assertEquals(1, Backend.server.tripsOf(session.email).size)
    }

    @Test
    fun historyExportsCsvAndRefreshes() {
        openHistory()
        compose.onNodeWithContentDescription("Aktualisieren").performClick()
        compose.onNodeWithContentDescription("Export").performClick()
        // Only the start of the message is fixed, so it is matched as a substring.
        compose.waitForText("Export erfolgreich: ", substring = true)
    }

    @Test
    fun detailShowsTripAndOpensRouteAndShare() {
        openDetail()
        // These are sampleTrip's numbers: 12.5 km with two decimals, 1800 s as "30 min" (0 hours,
        // 30 minutes), and 25.0 km/h.
        compose.onNodeWithText("12.50 km").assertExists()
        compose.onNodeWithText("30 min").assertExists()
        compose.onNodeWithText("25.0 km/h").assertExists()

        // The expected navigation target is the route's last point and the origin is its first,
        // both taken from sampleTrip's route_json.
        val route = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("google.navigation:q=52.39,13.06&origin=52.52,13.405"))
            .setPackage("com.google.android.apps.maps")
        // Registering a handler for exactly this intent lets Robolectric's package manager resolve
        // it.
        shadowOf(compose.activity.packageManager).addResolveInfoForIntent(route, ResolveInfo().apply { activityInfo = android.content.pm.ActivityInfo().apply { packageName = "com.google.android.apps.maps"; name = "Maps" } })
        compose.onNodeWithText("Route").performClick()
        // Only the URI is compared with the intent the app started.
        assertEquals(route.data, shadowOf(compose.activity).nextStartedActivity.data)

        compose.onNodeWithContentDescription("Teilen").performClick()
        val chooser = shadowOf(compose.activity).nextStartedActivity
        // The share goes through a chooser, whose EXTRA_INTENT holds the intent carrying the text.
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The shared text ends with the share_uuid the stub gave the trip.
        assertEquals("Schau dir meine Fahrt an: https://share.roadlog.example/?id=${serverTrip["share_uuid"].asString}", shared.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun detailPublishesAndHidesAddresses() {
        openDetail()
        // Publishing flips the button to Aus Feed, and taking the trip off the feed flips it to In
        // Feed. The stub's flag follows.
        compose.onNodeWithText("Veröffentlichen").performClick()
        compose.waitForText("Aus Feed")
        compose.onNodeWithText("Aus Feed").performClick()
        compose.waitForText("In Feed")
        awaitMain { !serverTrip["is_on_feed"].asBoolean }

        // This description is shown while the addresses are visible. Once they are hidden, the end
        // address Potsdam disappears from the screen.
        compose.onNodeWithContentDescription("Adressen verbergen").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithTextUnmerged("Potsdam").isEmpty() }
        awaitMain { serverTrip["hide_addresses"].asBoolean }
    }

    @Test
    fun detailDeletesAfterConfirmationAndGoesBack() {
        openDetail()
        compose.onNodeWithContentDescription("Mehr").performClick()
        // The first Löschen is the menu entry, and the second, after the menu has closed, is the
        // dialog's confirm button.
        compose.onNodeWithText("Löschen").performClick()
        compose.onNodeWithText("Löschen").performClick()
        compose.waitForText("Noch keine Fahrten aufgezeichnet.")
        assertTrue(Backend.server.tripsOf(session.email).isEmpty())
    }
}

/** The Tripec+ checks of a free account stay in force. */
@RunWith(AndroidJUnit4::class)
class FreeAccountTest {
    @get:Rule(order = 0) val backend = Backend
    @get:Rule(order = 1) val signIn = Session(trips = listOf(sampleTrip()))
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun tripecPlusFeaturesAreRefused() {
        // The free account's one uploaded trip is counted on the home screen.
        compose.waitForText("Recent trips (1)")
        compose.onNodeWithText("Start Trip", useUnmergedTree = true).performClick()
        compose.waitForText("Upgrade to Pro to track more trips")
        // Upgrade leads to the settings screen, recognised by its Konto löschen entry.
        compose.onNodeWithText("Upgrade").performClick()
        compose.waitForText("Konto löschen")

        compose.onNodeWithText("Trips").performClick()
        compose.waitForText("Berlin")
        settle()
        // Export is not offered to a free account at all, while refresh is offered but refused.
        compose.onNodeWithContentDescription("Export").assertDoesNotExist()
        compose.onNodeWithContentDescription("Aktualisieren").performClick()
        compose.waitForText("Nur für Pro-Nutzer verfügbar.")

        compose.onNodeWithText("Berlin").performClick()
        compose.waitForText("Potsdam")
        settle()
        compose.onNodeWithText("Veröffentlichen").performClick()
        compose.waitForText("Das Veröffentlichen von Fahrten ist ein Tripec+ Feature.")
    }
}
