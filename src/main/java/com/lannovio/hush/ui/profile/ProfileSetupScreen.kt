/*
 * Renders a form for choosing a display name and an avatar colour, starting from the values in an
 * existing profile, and saves the choice through the repository. The text field and the colour row
 * write into remembered name and colour state. The large avatar preview and the selection ring are
 * recomputed from that state on every recomposition. Continue starts a save in a coroutine tied to
 * this composition. A success hands an updated profile to onSaved, while a failure sets an error
 * message that is shown above the button.
 */
package com.lannovio.hush.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.lannovio.hush.data.Profile
import com.lannovio.hush.data.ProfileRepository
import com.lannovio.hush.ui.components.Avatar
import com.lannovio.hush.ui.components.HushTextField
import com.lannovio.hush.ui.components.PrimaryButton
import com.lannovio.hush.ui.theme.Hush
import com.lannovio.hush.ui.theme.parseHex
import kotlinx.coroutines.launch

/**
 * Longest name the field will accept. Checked against the raw text, so leading and trailing spaces
 * count toward it.
 */
private const val MAX_NAME = 24

/**
 * Profile setup: lets the user pick a display name and avatar colour.
 * Prefilled from the given profile.
 */
@Composable
fun ProfileSetupScreen(profile: Profile, repository: ProfileRepository, onSaved: (Profile) -> Unit) {
    // Seeded once from the profile. The remember calls have no key, so a different profile passed
    // in later does not reset these values.
    var name by remember { mutableStateOf(profile.displayName) }
    var color by remember { mutableStateOf(profile.avatarColor) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Blank names show "?" in the preview. Otherwise the first non-space character is upper-cased,
    // so "  ana" gives "A".
    val initial = name.trim().firstOrNull()?.uppercase() ?: "?"

    Column(
        modifier =
            Modifier.fillMaxSize()
                .background(Hush.background)
                .safeDrawingPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(24.dp))
        Text("What should friends call you?", style = MaterialTheme.typography.headlineLarge)
        Text(
            "Your name and colour show on your friends' phones. You can change them later.",
            style = MaterialTheme.typography.bodyMedium,
            color = Hush.muted,
        )

        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Avatar(initial = initial, background = parseHex(color), size = 96.dp)
        }

        HushTextField(
            value = name,
            onValueChange = { if (it.length <= MAX_NAME) name = it },
            label = "Your name",
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words, imeAction = ImeAction.Done),
        )

        Text("COLOUR", style = MaterialTheme.typography.labelMedium, color = Hush.muted)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Selection is a plain string match against the current colour. If the profile's
            // colour is not in this list, no swatch shows as selected until the user taps one.
            Hush.avatarColors.forEach { c ->
                val selected = c == color
                Box(
                    modifier =
                        Modifier.selectable(selected = selected, role = Role.RadioButton, onClick = { color = c })
                            .semantics { contentDescription = "Colour $c" },
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The empty initial leaves a bare colour circle, and the ring is the only
                    // visual sign of which swatch is chosen.
                    Avatar(initial = "", background = parseHex(c), size = 44.dp, ring = selected)
                }
            }
        }

        if (error != null) {
            Text(error!!, style = MaterialTheme.typography.bodyMedium, color = Hush.error)
        }

        // Whitespace-only names keep the button disabled, which matches the "?" case in the
        // preview.
        val canContinue = name.isNotBlank()
        PrimaryButton(
            text = "Continue",
            enabled = canContinue,
            loading = busy,
            onClick = {
                busy = true
                error = null
                scope.launch {
                    // Any exception from the save is caught here and turned into the error
                    // message, so a failed save does not crash the screen.
                    runCatching {
                            repository.updateMyProfile(displayName = name, avatarColor = color)
                        }
                        .onSuccess { onSaved(profile.copy(displayName = name.trim(), avatarColor = color)) }
                        .onFailure { error = "Couldn't save. Check your internet and try again." }
                    // Runs after both success and failure, so the button's loading state always
                    // clears once the save finishes.
                    busy = false
                }
            },
        )
    }
}
