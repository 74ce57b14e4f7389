package com.lannovio.hush.ui.camera

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset

/**
 * Press handler of the shutter: waits until the press is released or cancelled, then ends the hold.
 */
internal suspend fun PressGestureScope.awaitShutterRelease(
    offset: Offset,
    onHoldEnd: () -> Unit,
) {
    // Its result is ignored, so onHoldEnd runs after both release and cancellation.
    tryAwaitRelease()
    onHoldEnd()
}
