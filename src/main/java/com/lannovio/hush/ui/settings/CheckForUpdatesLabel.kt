/*
 * Supplies the "Check for updates" label text in the theme's ink color.
 */
package com.lannovio.hush.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.lannovio.hush.ui.theme.Hush

/**
 * The RowScope receiver lets it fill row-shaped content slots, such as a button's.
 */
val CheckForUpdatesLabel: @Composable RowScope.() -> Unit = {
    Text("Check for updates", color = Hush.ink)
}
