/*
 * Unregisters the tracking receiver from the given context when the disposable effect is disposed.
 */
package com.ralremex.tripper.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

internal class TrackingScreenReceiverDisposer(
    private val context: Context,
    private val receiver: TrackingScreenReceiver
) : DisposableEffectResult {

    override fun dispose() {
        context.unregisterReceiver(receiver)
    }
}
