package com.ralremex.tripper

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Waits, while the app talks to the stub server, until a node shows the text. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) {
    try { waitUntil(10_000) { onAllNodesWithText(text, substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() } }
    catch (e: Throwable) { println("DEBUGTREE " + onRoot(useUnmergedTree = true).printToString()); throw e }
}

/** Lets the main looper's clock run on, for the view model's timed work. */
fun ComposeTestRule.passTime(seconds: Long) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    waitForIdle()
}

fun ComposeTestRule.onAllNodesWithTextUnmerged(text: String) =
    onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes()
