package com.lannovio.hush.ui.camera

import android.os.HandlerThread
import androidx.camera.effects.OverlayEffect
import androidx.camera.video.Recording
import androidx.camera.view.LifecycleCameraController
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.google.mlkit.vision.face.FaceDetector

/**
 * Releases the camera, face detector and overlay when the camera screen leaves composition.
 */
internal class HushCameraDisposer(
    private val controller: LifecycleCameraController,
    private val detector: FaceDetector,
    private val overlay: OverlayEffect,
    private val overlayThread: HandlerThread,
    private val recordingState: MutableState<Recording?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Stop an in-flight recording before tearing the camera down.
        recordingState.value?.stop()
        // The camera is unbound and its analyzer cleared before the detector and overlay close.
        // quitSafely lets messages already due on the overlay thread run before it ends.
        controller.unbind()
        controller.clearImageAnalysisAnalyzer()
        detector.close()
        overlay.close()
        overlayThread.quitSafely()
    }
}
