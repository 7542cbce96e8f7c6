/*
 * Wraps content in MaterialTheme with a light scheme that fixes primary, secondary and tertiary
 * and keeps Material 3's light defaults for every other role.
 */
package com.ralremex.tripper.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The colours of res/values/colors.xml.
private val TripecColors = lightColorScheme(
    primary = Color(0xFF6200EE),
    secondary = Color(0xFF03DAC5),
    tertiary = Color(0xFF018786)
)

@Composable
fun TripecTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = TripecColors, content = content)
}
