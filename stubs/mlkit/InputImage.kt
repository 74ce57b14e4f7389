// Stand-in for ML Kit's InputImage (see Face.kt): a camera frame and its rotation.
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(val image: Image, val rotationDegrees: Int) {
    companion object {
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int) = InputImage(image, rotationDegrees)
    }
}
