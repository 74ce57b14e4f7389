/*
 * Maps the auth session status to the app's top-level screen state, published as a StateFlow of
 * Loading, SignedOut, NeedsProfile, Ready or Failed. When a user is authenticated, loadProfile
 * fetches the profile, opens the vault for its id and starts push registration. loadedFor records
 * the loaded account so repeated Authenticated events for the same user do nothing.
 */
package com.lannovio.hush.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lannovio.hush.data.AppContainer
import com.lannovio.hush.data.Profile
import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class RootViewModel(private val container: AppContainer) : ViewModel() {

    /**
     * Starts at Loading so the UI waits until the first session status arrives.
     */
    private val _state = MutableStateFlow<RootState>(RootState.Loading)
    val state: StateFlow<RootState> = _state.asStateFlow()

    /** The account we've already opened the vault for, so a token refresh doesn't re-run it. */
    private var loadedFor: String? = null

    init {
        viewModelScope.launch {
            container.authRepository.sessionStatus.collect { status ->
                when (status) {
                    is SessionStatus.Initializing -> if (loadedFor == null) _state.value = RootState.Loading
                    is SessionStatus.NotAuthenticated, is SessionStatus.RefreshFailure -> {
                        // Clearing loadedFor makes a later sign-in, even by the same user, load
                        // the profile again.
                        loadedFor = null
                        _state.value = RootState.SignedOut
                    }
                    is SessionStatus.Authenticated -> {
                        // Load the profile whenever the signed-in user differs from the loaded one.
                        if (status.session.user?.id != loadedFor) loadProfile()
                    }
                }
            }
        }
    }

    fun loadProfile() {
        viewModelScope.launch {
            _state.value = RootState.Loading
            // An exception from myProfile goes to onFailure and leaves loadedFor unchanged, so the
            // next Authenticated event tries again.
            runCatching { container.profileRepository.myProfile() }.onSuccess { profile ->
                loadedFor = profile.id
                container.vault.open(profile.id)
                // Register this device for pushes in the background.
                launch { runCatching { container.pushRepository.register() } }
                // A blank display name, such as "  ", leads to NeedsProfile instead of Ready.
                _state.value =
                    if (profile.displayName.isBlank()) RootState.NeedsProfile(profile)
                    else RootState.Ready(profile)
            }.onFailure {
                _state.value = RootState.Failed("Couldn't load your profile. Check your internet.")
            }
        }
    }

    fun profileSaved(profile: Profile) {
        // Moves straight to Ready with the given profile without fetching it again.
        _state.value = RootState.Ready(profile)
    }

    fun signOut() {
        viewModelScope.launch {
            container.pushRepository.unregister()
            // Failures from signOut are ignored, so the local snaps are still cleared afterwards.
            runCatching { container.authRepository.signOut() }
            container.localSnaps.clear()
        }
    }
}
