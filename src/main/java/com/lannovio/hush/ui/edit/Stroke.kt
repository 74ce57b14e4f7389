package com.lannovio.hush.ui.edit

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

/** One freehand stroke. */
data class Stroke(
    val color: Color,
    val width: Float,
    val points: List<Offset>,
)
