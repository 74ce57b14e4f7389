// Stand-in for CameraX's OverlayEffect (androidx.camera:camera-effects, which no registry serves),
// on the served camera-core's CameraEffect: only the members Hush calls. There is no camera here,
// so its surface processor takes no frames and the draw listener is never called.
package androidx.camera.effects

import android.graphics.Canvas
import android.graphics.Matrix
import android.os.Handler
import androidx.camera.core.CameraEffect
import androidx.camera.core.SurfaceOutput
import androidx.camera.core.SurfaceProcessor
import androidx.camera.core.SurfaceRequest
import androidx.core.util.Consumer
import java.util.concurrent.Executor

class OverlayEffect(
    targets: Int,
    queueDepth: Int,
    handler: Handler,
    errorListener: Consumer<Throwable>,
) : CameraEffect(targets, Executor { handler.post(it) }, NoFrames, errorListener),
    AutoCloseable {

    /** One frame to draw over: its canvas and the sensor-to-buffer transform. */
    class Frame(val overlayCanvas: Canvas, val sensorToBufferTransform: Matrix)

    private var onDraw: ((Frame) -> Boolean)? = null

    fun setOnDrawListener(listener: (Frame) -> Boolean) {
        onDraw = listener
    }

    override fun close() {
        onDraw = null
    }

    private object NoFrames : SurfaceProcessor {
        override fun onInputSurface(request: SurfaceRequest) = request.willNotProvideSurface().let { }
        override fun onOutputSurface(output: SurfaceOutput) = output.close()
    }
}
