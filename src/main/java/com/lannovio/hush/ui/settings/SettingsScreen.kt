package com.lannovio.hush.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lannovio.hush.data.Profile
import com.lannovio.hush.data.ProfileRepository
import com.lannovio.hush.data.SettingsStore
import com.lannovio.hush.ui.components.Avatar
import com.lannovio.hush.ui.components.HushTextField
import com.lannovio.hush.ui.components.PrimaryButton
import com.lannovio.hush.ui.components.ToggleRow
import com.lannovio.hush.ui.security.Biometric
import com.lannovio.hush.ui.theme.Hush
import com.lannovio.hush.ui.theme.parseHex
import com.lannovio.hush.ui.update.UpdateBanner
import com.lannovio.hush.ui.update.UpdateViewModel

private const val MAX_NAME = 24

/** Name and colour, the app lock, the icon disguise, widgets, vault, updates and sign-out. */
@Composable
fun SettingsScreen(
    profile: Profile,
    profileRepo: ProfileRepository,
    settings: SettingsStore,
    updateVm: UpdateViewModel,
    onProfileChanged: (Profile) -> Unit,
    onBack: () -> Unit,
    onWidgets: () -> Unit,
    onVault: () -> Unit,
    onSignOut: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf(profile.displayName) }
    val color = remember { mutableStateOf(profile.avatarColor) }
    val message = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    val save = remember(profile) {
        SaveProfileAction(scope, name, profileRepo, color, message, onProfileChanged, profile, saving)
    }
    val appLock by settings.appLock.collectAsStateWithLifecycle()
    val disguised by settings.iconDisguised.collectAsStateWithLifecycle()
    val update by updateVm.state.collectAsStateWithLifecycle()

    Column(
        Modifier.fillMaxSize().background(Hush.background).safeDrawingPadding()
            .verticalScroll(rememberScrollState()).padding(horizontal = 22.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        IconButton(onClick = onBack, colors = IconButtonDefaults.iconButtonColors(containerColor = Hush.raised), content = BackIcon)
        Text("Settings", style = MaterialTheme.typography.headlineLarge)

        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            Avatar(name.value.trim().firstOrNull()?.uppercase() ?: "?", parseHex(color.value), size = 56.dp)
            Box(Modifier.weight(1f)) {
                HushTextField(name.value, { if (it.length <= MAX_NAME) name.value = it }, "Your name")
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Hush.avatarColors.forEach { c ->
                Box(
                    Modifier.selectable(selected = c == color.value, role = Role.RadioButton, onClick = { color.value = c })
                        .semantics { contentDescription = "Colour $c" },
                ) { Avatar("", parseHex(c), size = 36.dp, ring = c == color.value) }
            }
        }
        if (message.value.isNotEmpty()) Text(message.value, style = MaterialTheme.typography.bodyMedium, color = Hush.muted)
        PrimaryButton(
            "Save",
            onClick = { saving.value = true; message.value = ""; save() },
            enabled = name.value.isNotBlank(),
            loading = saving.value,
        )

        ToggleRow(
            "App lock",
            if (Biometric.available(context)) "Ask for your fingerprint or PIN when Hush opens"
            else "Set a screen lock on your phone to use this",
            appLock, settings::setAppLock,
        )
        ToggleRow("Disguise the icon", "Hush shows on your home screen as Notes", disguised, settings::setIconDisguised)

        TextButton(onClick = onWidgets) { Text("Widgets", color = Hush.ink) }
        TextButton(onClick = onVault) { Text("Vault", color = Hush.ink) }
        TextButton(onClick = { updateVm.check(asked = true) }, content = CheckForUpdatesLabel)
        if (update.upToDate) {
            Text("You have the latest version.", style = MaterialTheme.typography.bodySmall, color = Hush.muted)
        }
        UpdateBanner(update, updateVm::dismiss, updateVm::download)
        TextButton(onClick = onSignOut, content = SignOutLabel)
    }
}
