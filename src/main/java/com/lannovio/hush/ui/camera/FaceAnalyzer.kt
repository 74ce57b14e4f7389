package com.lannovio.hush.ui.camera

import androidx.annotation.OptIn
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetector

/** Runs each camera frame through the face detector and hands on the faces found. */
internal class FaceAnalyzer(
    private val detector: FaceDetector,
    private val onFaces: (List<Face>) -> Unit,
) : ImageAnalysis.Analyzer {
    @OptIn(ExperimentalGetImage::class)
    override fun analyze(image: ImageProxy) {
        val frame = image.image ?: return image.close()
        // The frame is closed only once detection is done with it, so frames never pile up.
        detector.process(InputImage.fromMediaImage(frame, image.imageInfo.rotationDegrees))
            .addOnSuccessListener { onFaces(it) }
            .addOnCompleteListener { image.close() }
    }
}
