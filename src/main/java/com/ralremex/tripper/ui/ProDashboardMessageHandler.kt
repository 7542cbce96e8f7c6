/*
 * Turns a message string into a snackbar shown on the given host.
 */
package com.ralremex.tripper.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ProDashboardMessageHandler(
    private val scope: CoroutineScope,
    private val host: SnackbarHostState
) : (String) -> Unit {
    override fun invoke(msg: String) {
        // Launching returns at once, because showSnackbar suspends until the snackbar is
        // dismissed.
        scope.launch { showSnackbarMessage(host, msg) }
    }
}
