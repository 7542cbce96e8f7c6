package com.ralremex.tripper.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun ProfileScreen(
    onLogoutClick: () -> Unit,
    onSubscriptionClick: () -> Unit,
    viewModel: TripecViewModel
) {
    val user by viewModel.user.collectAsState()
    val socialSettings by viewModel.socialSettings.collectAsState()
    val isDeleting by viewModel.isDeleting.collectAsState()
    val error by viewModel.error.collectAsState()
    var showDeleteDialog by remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }

    LaunchedEffect(Unit) { viewModel.fetchProfile() }
    LaunchedEffect(error) {
        error?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearError()
        }
    }

    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(user?.full_name ?: "", style = MaterialTheme.typography.headlineSmall)
            Text(user?.email ?: "", color = Color.Gray)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Soziale Funktionen", modifier = Modifier.weight(1f))
                Switch(checked = socialSettings?.enabled == true, onCheckedChange = { viewModel.updateSocialSettings(it) })
            }
            Button(onClick = onSubscriptionClick, modifier = Modifier.fillMaxWidth()) { Text("Tripec+") }
            OutlinedButton(onClick = onLogoutClick, modifier = Modifier.fillMaxWidth()) { Text("Abmelden") }
            TextButton(onClick = { showDeleteDialog = true }, enabled = !isDeleting, modifier = Modifier.fillMaxWidth()) {
                Text("Konto löschen", color = Color.Red)
            }
        }
    }

    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            title = { Text("Konto löschen") },
            text = { Text("Dein Konto und alle Fahrten werden endgültig gelöscht.") },
            confirmButton = {
                Button(
                    onClick = {
                        showDeleteDialog = false
                        viewModel.deleteAccount(onLogoutClick)
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Red)
                ) { Text("Löschen") }
            },
            dismissButton = { TextButton(onClick = { showDeleteDialog = false }) { Text("Abbrechen") } }
        )
    }
}
