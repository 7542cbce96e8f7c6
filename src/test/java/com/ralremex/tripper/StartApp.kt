/*
 * Launches MainActivity as a first start with Backend as the outer rule, lets the splash pass on
 * the Compose main clock, waits for the onboarding button and saves the root's image as a PNG.
 * NATIVE graphics mode has Robolectric draw real pixels, which captureToImage needs to produce a
 * picture.
 */
package com.ralremex.tripper

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app, MainActivity under Robolectric against the stub server, as a first start, and
 * writes the screen it shows after the splash to target/tripec-screen.png. Not part of the test
 * run: `mvn -q test -Dtest=StartApp`.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule(order = 0) val backend = Backend
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.mainClock.advanceTimeBy(2100)
        compose.waitForText("Los geht's")
        val screen = File("target/tripec-screen.png")
        // use closes the file stream even when capture fails; PNG is lossless, so the quality
        // value 100 has no effect.
        screen.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Tripec shows its onboarding screen: ${screen.absolutePath}")
    }
}
