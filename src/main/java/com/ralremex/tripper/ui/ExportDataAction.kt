/*
 * Click handler that asks the view model to export data, handing it a callback that shows any
 * message passed to it as a snackbar.
 */
package com.ralremex.tripper.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal class ExportDataAction(
        private val viewModel: TripecViewModel,
        private val scope: CoroutineScope,
        private val snackbarHostState: SnackbarHostState
) : Function0<Unit> {
    public override fun invoke() {
        viewModel.exportData(ExportMessageHandler(scope, snackbarHostState))
    }
}
