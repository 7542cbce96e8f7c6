/*
 * Opens the system share sheet with a plain-text message that links to the trip.
 */
package com.ralremex.tripper.ui

import android.content.Context
import android.content.Intent

import com.ralremex.tripper.api.Trip

internal class ShareTripAction(
    private val context: Context,
    private val trip: Trip,
) : () -> Unit {
    override fun invoke() {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            // Without a share_uuid there is no id to put in the link, so the message gets the bare
            // link followed by a note instead.
            val shareUrl = if (trip.share_uuid != null) {
                "https://share.roadlog.example/?id=${trip.share_uuid}"
            } else {
                "https://share.roadlog.example (Fahrt noch nicht ver\u00f6ffentlicht)"
            }
            putExtra(Intent.EXTRA_TEXT, "Schau dir meine Fahrt an: $shareUrl")
        }
        // The chooser lets the user pick the target app each time.
        context.startActivity(Intent.createChooser(shareIntent, "Fahrt teilen"))
    }
}
