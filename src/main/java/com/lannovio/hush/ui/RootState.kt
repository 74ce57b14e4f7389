package com.lannovio.hush.ui

import com.lannovio.hush.data.Profile

/** What the app shows at its root. */
sealed interface RootState {
    data object Loading : RootState
    data object SignedOut : RootState
    data class NeedsProfile(val profile: Profile) : RootState
    data class Failed(val message: String) : RootState
    data class Ready(val profile: Profile) : RootState
}
