/*
 * Provides the "Sign out" label, drawn in the theme's error color.
 */
package com.lannovio.hush.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.lannovio.hush.ui.theme.Hush

/**
 * The RowScope receiver lets it fill a button's content slot.
 */
val SignOutLabel: @Composable RowScope.() -> Unit = {
    Text("Sign out", color = Hush.error)
}
