/*
 * Runs one profile save and turns its outcome into UI state. On success it updates the caller's
 * profile and message; on failure it only sets an error message.
 */
package com.lannovio.hush.ui.settings

import androidx.compose.runtime.MutableState

import com.lannovio.hush.data.Profile
import com.lannovio.hush.data.ProfileRepository

// Uploads the edited name and color, reports the outcome and clears the saving flag.
internal suspend fun saveProfileChanges(
    repository: ProfileRepository,
    nameState: MutableState<String>,
    colorState: MutableState<String>,
    onProfileChanged: (Profile) -> Unit,
    profile: Profile,
    messageState: MutableState<String>,
    savingState: MutableState<Boolean>
) {
    // Any exception from the repository call is caught here instead of escaping the coroutine.
    runCatching {
        repository.updateMyProfile(
            nameState.value,
            colorState.value
        )
    }.onSuccess {
        // The state is read again after the upload finishes, and the name is trimmed, so " Ann "
        // is uploaded as typed but stored as "Ann".
        onProfileChanged(
            profile.copy(
                displayName = nameState.value.trim(),
                avatarColor = colorState.value
            )
        )
        messageState.value = "Saved"
    }.onFailure {
        messageState.value = "Couldn't save. Check your internet."
    }
    // This runs after either branch, so the flag is cleared whatever the result.
    savingState.value = false
}
