package com.lannovio.hush.ui.camera

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.lannovio.hush.data.SnapMode

/**
 * Snap being prepared in the camera flow: the camera uri, the edited uri,
 * whether it is a video, and the snap mode.
 */
class SnapDraft {
    /**
     * Compose state: composables that read these fields recompose whenever any of them is
     * assigned.
     */
    var uri: Uri? by mutableStateOf(null)
    var editedUri: Uri? by mutableStateOf(null)
    var isVideo: Boolean by mutableStateOf(false)
    var mode: SnapMode by mutableStateOf(SnapMode.VANISH)
}
