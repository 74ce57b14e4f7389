package com.lannovio.hush.ui.update

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lannovio.hush.data.AppRelease
import com.lannovio.hush.ui.theme.Hush

/** Offers a newer build; shows nothing when there is none. */
@Composable
fun UpdateBanner(state: UpdateState, onDismiss: () -> Unit, onDownload: (AppRelease) -> Unit) {
    val release = state.release ?: return
    Column(
        Modifier.fillMaxWidth().background(Hush.softYellow, RoundedCornerShape(16.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("Hush ${release.versionName} is out", style = MaterialTheme.typography.titleMedium)
        release.notes?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = Hush.muted) }
        state.error?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = Hush.error) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = { onDownload(release) }, enabled = !state.downloading) {
                Text(if (state.downloading) "Downloading…" else "Download", color = Hush.darkYellow)
            }
            TextButton(onClick = onDismiss) { Text("Not now", color = Hush.ink) }
        }
    }
}
