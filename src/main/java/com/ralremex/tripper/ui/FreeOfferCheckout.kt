/*
 * Opens a checkout web page for the given token in whichever app handles view intents.
 */
package com.ralremex.tripper.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class FreeOfferCheckout(
    private val token: String,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        val url = "https://api.travelapp.example/subscription/checkout.php?token=$token"
        // startActivity throws ActivityNotFoundException when no app can handle the link, and
        // nothing here catches it.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
