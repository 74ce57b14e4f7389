/*
 * Draws the standard filled close icon, labelled "Close" for accessibility services.
 */
package com.lannovio.hush.ui.viewer

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun ViewerCloseIcon() = Icon(Icons.Filled.Close, contentDescription = "Close")
