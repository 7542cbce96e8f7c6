/*
 * Draws a full-screen splash with the title and a dimmer subtitle on the theme's primary color,
 * then hands control onward through onFinished once the timed effect completes.
 */
package com.ralremex.tripper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Splash Screen - zeigt kurz ein Branding und ruft nach 2 Sekunden onFinished auf.
 */
@Composable
fun SplashScreen(onFinished: () -> Unit) {
    // The constant key starts the effect once each time the screen enters composition, so
    // recomposition neither restarts it nor picks up a newer onFinished lambda.
    LaunchedEffect(Unit) {
        // If the screen leaves composition before the delay ends, the coroutine is cancelled and
        // onFinished is never called.
        delay(2000)
        onFinished()
    }

    // Center alignment places the column in the middle of the screen.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.primary),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = "Tripec",
                color = Color.White,
                fontSize = 48.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "by Example Studio",
                color = Color.White.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
