package com.lannovio.hush.ui.vault

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

/** Drops FLAG_SECURE from the activity window when the vault screen leaves. */
class ClearSecureFlagOnDispose(private val activity: Activity) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition; after this the window can be screenshotted again.
     */
    override fun dispose() {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
