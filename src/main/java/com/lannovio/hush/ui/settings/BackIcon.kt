/*
 * Provides a shared back-arrow icon for settings screens.
 */
package com.lannovio.hush.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * The auto-mirrored arrow flips in right-to-left layouts; "Back" is its content description.
 */
val BackIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
}
