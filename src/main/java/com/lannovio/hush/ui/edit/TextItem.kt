package com.lannovio.hush.ui.edit

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

/** One placed text overlay. */
data class TextItem(
    val id: Long,
    val text: String,
    val color: Color,
    val size: Float,
    val pos: Offset,
)
