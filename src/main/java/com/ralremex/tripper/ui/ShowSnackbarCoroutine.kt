/*
 * Suspend block passed to launch that shows one fixed message on the snackbar host and ignores the
 * coroutine scope it receives.
 */
package com.ralremex.tripper.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal class ShowSnackbarCoroutine(
        private val snackbarHostState: SnackbarHostState,
        private val message: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        snackbarHostState.showSnackbar(message)
    }
}
