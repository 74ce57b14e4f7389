// Stand-in for ML Kit face detection (com.google.mlkit:face-detection), which no registry serves:
// only the members Hush calls. Its detector finds no faces, so face filters draw nothing.
package com.google.mlkit.vision.face

import android.graphics.PointF
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage

class FaceLandmark(val position: PointF) {
    companion object {
        const val LEFT_EYE = 4
        const val RIGHT_EYE = 10
        const val NOSE_BASE = 6
    }
}

class Face(private val landmarks: Map<Int, FaceLandmark> = emptyMap()) {
    fun getLandmark(type: Int): FaceLandmark? = landmarks[type]
}

class FaceDetectorOptions private constructor() {
    class Builder {
        fun setPerformanceMode(mode: Int) = this
        fun setLandmarkMode(mode: Int) = this
        fun setMinFaceSize(size: Float) = this
        fun build() = FaceDetectorOptions()
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
        const val LANDMARK_MODE_ALL = 2
    }
}

class FaceDetector internal constructor() : AutoCloseable {
    fun process(image: InputImage): Task<List<Face>> = Tasks.forResult(emptyList())
    override fun close() {}
}

object FaceDetection {
    @JvmStatic
    fun getClient(options: FaceDetectorOptions) = FaceDetector()
}
