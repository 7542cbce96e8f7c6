/*
 * Suspends until the snackbar showing the message is dismissed or times out.
 */
package com.ralremex.tripper.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showSnackbarMessage(
    host: SnackbarHostState,
    message: String
) {
    host.showSnackbar(message)
}
