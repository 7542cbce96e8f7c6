package com.ralremex.tripper.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Plan and status as the server reports them; the checkout page opens in the browser with the
 * session token.
 */
@Composable
fun SubscriptionScreen(
    onPromoClick: () -> Unit,
    onStatsClick: () -> Unit,
    viewModel: TripecViewModel
) {
    val status by viewModel.subscriptionStatus.collectAsState()
    val isPremium by remember { PremiumFlow(viewModel.subscriptionStatus) }.collectAsState(initial = false)
    val token by viewModel.token.collectAsState()
    val error by viewModel.error.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val showMessage = remember { ProDashboardMessageHandler(scope, snackbarHostState) }

    LaunchedEffect(Unit) { viewModel.fetchSubscriptionStatus() }
    LaunchedEffect(error) {
        error?.let {
            showMessage(it)
            viewModel.clearError()
        }
    }

    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Tripec+", style = MaterialTheme.typography.headlineMedium)
            Text("Plan: ${status?.plan_type ?: "FREE"}")
            Text(if (isPremium) "Tripec+ ist aktiv." else "Kostenlos: bis zu 3 Fahrten, ohne Export und Veröffentlichen.")
            if (!isPremium) {
                Button(onClick = FreeOfferCheckout(token.orEmpty(), context), modifier = Modifier.fillMaxWidth()) {
                    Text("Tripec+ holen")
                }
            }
            OutlinedButton(onClick = FetchSubscriptionStatusAction(viewModel), modifier = Modifier.fillMaxWidth()) {
                Text("Status aktualisieren")
            }
            TextButton(onClick = onPromoClick) { Text("Promo-Code einlösen") }
            TextButton(onClick = onStatsClick) { Text("Statistiken") }
        }
    }
}
