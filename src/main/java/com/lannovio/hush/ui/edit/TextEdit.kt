package com.lannovio.hush.ui.edit

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

/** Text overlay being edited. */
internal data class TextEdit(
    val id: Long?,
    val text: String,
    val color: Color,
    val size: Float,
    val pos: Offset,
)
