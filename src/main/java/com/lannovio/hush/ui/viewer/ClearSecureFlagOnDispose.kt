/*
 * Removes FLAG_SECURE from the activity's window when the Compose effect that returned this object
 * is disposed, so screenshots are allowed again.
 */
package com.lannovio.hush.ui.viewer

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

class ClearSecureFlagOnDispose(private val activity: Activity) :
    DisposableEffectResult {
    override fun dispose() {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
