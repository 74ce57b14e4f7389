package com.lannovio.hush.ui.camera.filters

/**
 * Face geometry taken from ML Kit landmarks and handed to every filter.
 */
data class FaceGeom(
    val lx: Float, val ly: Float,   // left eye
    val rx: Float, val ry: Float,   // right eye
    val nx: Float, val ny: Float,   // nose base
)
