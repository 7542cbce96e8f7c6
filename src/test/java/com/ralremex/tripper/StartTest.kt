package com.ralremex.tripper

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule(order = 0) val backend = Backend
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstStartGoesFromSplashThroughOnboardingToLogin() {
        compose.onNodeWithText("by Example Studio").assertExists()
        compose.mainClock.advanceTimeBy(2100)
        compose.onNodeWithText("Los geht's").performClick()
        compose.onNodeWithText("Anmelden").assertExists()
    }
}
