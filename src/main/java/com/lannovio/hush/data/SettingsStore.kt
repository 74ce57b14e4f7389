/*
 * Keeps the app-lock and icon-disguise flags in private shared preferences and mirrors each in a
 * StateFlow seeded from the stored value at construction. Each setter writes the preference first,
 * then updates its flow so collectors see the change. The disguise setter also swaps which
 * launcher activity-alias is enabled.
 */
package com.lannovio.hush.data

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.edit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SettingsStore(private val context: Context) {
    private val prefs = context.getSharedPreferences("hush_settings", Context.MODE_PRIVATE)

    private val _appLock = MutableStateFlow(prefs.getBoolean(KEY_LOCK, false))
    val appLock: StateFlow<Boolean> = _appLock.asStateFlow()

    fun setAppLock(on: Boolean) {
        prefs.edit { putBoolean(KEY_LOCK, on) }
        _appLock.value = on
    }

    private val _iconDisguised = MutableStateFlow(prefs.getBoolean(KEY_ICON, false))
    val iconDisguised: StateFlow<Boolean> = _iconDisguised.asStateFlow()

    fun setIconDisguised(on: Boolean) {
        val pm = context.packageManager
        // Resolves an alias as the package name plus its suffix; DONT_KILL_APP asks the system not
        // to kill the running app when the component changes.
        fun set(alias: String, enabled: Boolean) = pm.setComponentEnabledSetting(
            ComponentName(context, "${context.packageName}$alias"),
            if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
        // Enable the new alias before disabling the old one so exactly one stays enabled
        set(if (on) ALIAS_NOTES else ALIAS_HUSH, true)
        set(if (on) ALIAS_HUSH else ALIAS_NOTES, false)
        // Saved only after both component calls return, so if either throws, the stored flag and
        // flow keep their old value.
        prefs.edit { putBoolean(KEY_ICON, on) }
        _iconDisguised.value = on
    }

    companion object {
        private const val KEY_LOCK = "app_lock"
        private const val KEY_ICON = "icon_disguised"
        // Launcher activity-alias suffixes, appended to the package name
        private const val ALIAS_HUSH = ".LauncherHush"
        private const val ALIAS_NOTES = ".LauncherNotes"
    }
}
