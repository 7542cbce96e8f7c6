/*
 * Composable that shows a small spinner while the loading state is true and the primary-tinted
 * upload icon otherwise; reading the value here makes it recompose when that value changes.
 */
package com.ralremex.tripper.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun SyncIndicatorIcon(isLoading: State<Boolean>) {
    if (isLoading.value) {
        // 24 dp is the default icon size, so switching to the spinner does not resize the button.
        CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
    } else {
        Icon(Icons.Default.CloudUpload, contentDescription = "Sync", tint = MaterialTheme.colorScheme.primary)
    }
}
