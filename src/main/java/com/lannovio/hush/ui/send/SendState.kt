package com.lannovio.hush.ui.send

import androidx.compose.ui.graphics.ImageBitmap
import com.lannovio.hush.data.SnapMode

/** The send screen: the prepared preview, who it goes to, the options and how sending went. */
data class SendState(
    val isVideo: Boolean,
    val mode: SnapMode,
    val preview: ImageBitmap? = null,
    val prepareError: String? = null,
    val recipients: Set<String> = emptySet(),
    val viewSeconds: Int? = 10,
    val allowSave: Boolean = false,
    val caption: String = "",
    val sending: Boolean = false,
    val sent: Boolean = false,
    val error: String? = null,
) {
    /** The media is prepared once its preview is. */
    val ready: Boolean get() = preview != null
}
