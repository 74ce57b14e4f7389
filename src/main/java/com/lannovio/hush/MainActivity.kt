/*
 * Hosts the app's Compose screen tree and an app-lock cover over it. onCreate gets a RootViewModel
 * built from the application's container and picks the screen from its RootState. While locked is
 * true and the state is Ready, a LockScreen replaces the app content. onStop records when the app
 * left the foreground, and onStart may set the lock again based on that time, the app-lock setting
 * and biometric availability.
 */
package com.lannovio.hush

import android.os.Bundle
import android.os.SystemClock
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lannovio.hush.ui.AppNav
import com.lannovio.hush.ui.RootState
import com.lannovio.hush.ui.RootViewModel
import com.lannovio.hush.ui.auth.AuthScreen
import com.lannovio.hush.ui.profile.ProfileSetupScreen
import com.lannovio.hush.ui.security.Biometric
import com.lannovio.hush.ui.theme.HushTheme

class MainActivity : FragmentActivity() {

    // A FragmentActivity so BiometricPrompt can attach; setContent works the same.
    private val locked = mutableStateOf(false)
    /**
     * Zero means no stop has happened yet, so the first onStart after onCreate leaves the lock as
     * onCreate set it. elapsedRealtime keeps counting during sleep and ignores wall-clock changes.
     */
    private var stoppedAt: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val container = (application as HushApp).container
        // Start covered if the lock is on, so chats never flash unlocked.
        locked.value = container.settings.appLock.value && Biometric.available(this)
        setContent {
            HushTheme {
                // The initializer runs only when no RootViewModel exists for this owner yet, so
                // the same instance and its state survive configuration changes.
                val root: RootViewModel = viewModel {
                    RootViewModel(container)
                }
                val state by root.state.collectAsStateWithLifecycle()
                // Only the Ready state is covered, so loading, sign-in, profile setup and failure
                // screens show even while locked is true.
                if (locked.value && state is RootState.Ready) {
                    LockScreen(onUnlock = ::unlock)
                } else when (val current = state) {
                    RootState.Loading -> Loading()
                    RootState.SignedOut -> AuthScreen(authRepository = container.authRepository)
                    is RootState.NeedsProfile -> ProfileSetupScreen(
                        profile = current.profile,
                        repository = container.profileRepository,
                        onSaved = root::profileSaved,
                    )
                    is RootState.Failed -> Failed(
                        message = current.message,
                        onRetry = root::loadProfile,
                        onSignOut = root::signOut,
                    )
                    is RootState.Ready -> AppNav(
                        container = container,
                        me = current.profile,
                        onProfileChanged = root::profileSaved,
                        onSignOut = root::signOut,
                    )
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        val container = (application as HushApp).container
        // Example: stopped at 100,000 ms and started at 131,000 ms gives 31,000 > 30,000, so the
        // lock is set again; starting at 129,000 ms leaves it unchanged.
        if (container.settings.appLock.value && stoppedAt != 0L &&
            SystemClock.elapsedRealtime() - stoppedAt > RELOCK_AFTER_MS
        ) locked.value = Biometric.available(this)
    }

    override fun onStop() {
        super.onStop()
        stoppedAt = SystemClock.elapsedRealtime()
    }

    private fun unlock() {
        // locked is cleared only when this success callback runs.
        Biometric.authenticate(this, "Unlock Hush", { locked.value = false })
    }

    companion object {
        // Grace period after leaving the app before re-locking.
        private const val RELOCK_AFTER_MS = 30_000L
    }
}
