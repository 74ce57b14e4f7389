package com.lannovio.hush

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lannovio.hush.ui.components.BrandMark
import com.lannovio.hush.ui.components.PrimaryButton
import com.lannovio.hush.ui.theme.Hush

/** Covers the app while the app lock is on. */
@Composable
internal fun LockScreen(onUnlock: () -> Unit) {
    Message("Hush is locked", "Use your fingerprint or phone PIN to open it.") {
        PrimaryButton("Unlock", onUnlock)
    }
}

@Composable
internal fun Loading() {
    Box(Modifier.fillMaxSize().background(Hush.background), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = Hush.ink)
    }
}

@Composable
internal fun Failed(message: String, onRetry: () -> Unit, onSignOut: () -> Unit) {
    Message("Something went wrong", message) {
        PrimaryButton("Retry", onRetry)
        TextButton(onClick = onSignOut) { Text("Sign out", color = Hush.error) }
    }
}

@Composable
private fun Message(title: String, body: String, actions: @Composable () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().background(Hush.background).safeDrawingPadding().padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BrandMark(28.dp)
        Text(title, style = MaterialTheme.typography.headlineMedium, textAlign = TextAlign.Center)
        Text(body, color = Hush.muted, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        actions()
    }
}
