/*
 * Packages a profile save as a no-argument function object, so it can be passed wherever a click
 * callback is expected. Each call starts a coroutine in the supplied scope and hands every
 * captured state holder to saveProfileChanges, which reports the outcome and clears the saving
 * flag.
 */
package com.lannovio.hush.ui.settings

import androidx.compose.runtime.MutableState

import com.lannovio.hush.data.Profile
import com.lannovio.hush.data.ProfileRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Click handler that saves the edited profile in the given scope.
internal class SaveProfileAction(
    private val scope: CoroutineScope,
    private val nameState: MutableState<String>,
    private val repository: ProfileRepository,
    private val colorState: MutableState<String>,
    private val messageState: MutableState<String>,
    private val onProfileChanged: (Profile) -> Unit,
    private val profile: Profile,
    private val savingState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // launch returns at once, so invoke never waits for the upload, and each click starts its
        // own save.
        scope.launch {
            // The state holders are passed rather than their values, so the name and color are
            // read when the save runs.
            saveProfileChanges(
                repository = repository,
                nameState = nameState,
                colorState = colorState,
                onProfileChanged = onProfileChanged,
                profile = profile,
                messageState = messageState,
                savingState = savingState
            )
        }
    }
}
