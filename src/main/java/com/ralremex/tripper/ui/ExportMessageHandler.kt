/*
 * Callback that shows a message as a snackbar; because showing one suspends, it launches a
 * coroutine in the given scope and returns at once.
 */
package com.ralremex.tripper.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ExportMessageHandler(
        private val scope: CoroutineScope,
        private val snackbarHostState: SnackbarHostState
) : Function1<String, Unit> {
    public override fun invoke(message: String) {
        scope.launch(block = ShowSnackbarCoroutine(snackbarHostState, message))
    }
}
