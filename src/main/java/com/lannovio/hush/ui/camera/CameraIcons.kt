package com.lannovio.hush.ui.camera

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.lannovio.hush.ui.theme.Hush

// The round camera buttons describe themselves, so only the bare close icon carries a description.

@Composable
internal fun CloseIcon() = Icon(Icons.Filled.Close, contentDescription = "Close", tint = Hush.ink)

@Composable
internal fun NoteIcon() = Icon(Icons.Filled.EditNote, contentDescription = null, tint = Hush.ink)

@Composable
internal fun PickIcon() = Icon(Icons.Filled.PhotoLibrary, contentDescription = null, tint = Hush.ink)

@Composable
internal fun FlipIcon() = Icon(Icons.Filled.Cameraswitch, contentDescription = null, tint = Hush.ink)
