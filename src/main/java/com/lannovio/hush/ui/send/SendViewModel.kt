/*
 * Holds the state of a send screen for one photo or video. On creation it loads the media bytes
 * and a preview image, then collects recipients and snap options from the UI and finally sends
 * them. Everything the UI sees lives in one SendState flow changed through copy, while the raw
 * bytes sit apart in a private field. A send does nothing until loading has stored bytes and at
 * least one recipient is chosen.
 */
package com.lannovio.hush.ui.send

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lannovio.hush.data.PhotoProcessor
import com.lannovio.hush.data.SnapMode
import com.lannovio.hush.data.SnapOptions
import com.lannovio.hush.data.SnapRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SendViewModel(
    private val photos: PhotoProcessor,
    private val snaps: SnapRepository,
    uri: Uri,
    isVideo: Boolean,
    mode: SnapMode,
) : ViewModel() {

    private val _state = MutableStateFlow(SendState(isVideo = isVideo, mode = mode))
    val state: StateFlow<SendState> = _state.asStateFlow()

    /**
     * Stays null until loading stores bytes, and send returns early while it is null.
     */
    private var media: ByteArray? = null

    init {
        // Loads the media to send and builds its preview; only the photo decode runs on Default.
        viewModelScope.launch {
            runCatching {
                if (isVideo) {
                    // The bytes are stored before the thumbnail is fetched, so a missing video
                    // preview still leaves the video sendable.
                    media = photos.prepareVideo(uri)
                    photos.videoThumbnail(uri)?.asImageBitmap() ?: error("No preview")
                } else {
                    val jpeg = photos.prepare(uri)
                    media = jpeg
                    withContext(Dispatchers.Default) {
                        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).asImageBitmap()
                    }
                }
            }.onSuccess { bmp ->
                _state.update { it.copy(preview = bmp) }
            }.onFailure { e ->
                _state.update {
                    // Only the MediaTooBig message reaches the user; any other failure gets a
                    // generic text that names the media kind.
                    it.copy(
                        prepareError = (e as? PhotoProcessor.MediaTooBig)?.message
                            ?: "Couldn't open that ${if (isVideo) "video" else "photo"}.",
                    )
                }
            }
        }
    }

    fun toggleRecipient(id: String) = _state.update {
        // Toggling the same id twice removes it, so a set holding a becomes empty when a is
        // toggled.
        val r = if (id in it.recipients) it.recipients - id else it.recipients + id
        it.copy(recipients = r)
    }

    fun setMode(mode: SnapMode) = _state.update { it.copy(mode = mode) }
    fun setViewSeconds(s: Int?) = _state.update { it.copy(viewSeconds = s) }
    fun setAllowSave(v: Boolean) = _state.update { it.copy(allowSave = v) }
    /**
     * Longer captions are cut to their first 200 characters rather than rejected.
     */
    fun setCaption(c: String) = _state.update { it.copy(caption = c.take(200)) }

    fun send() {
        // Options are read from this snapshot, so edits made during the upload don't change the
        // request.
        val s = _state.value
        val bytes = media ?: return
        // The sending flag stops a second tap from starting a parallel upload.
        if (s.sending || s.recipients.isEmpty()) return
        // Any error from a previous attempt is cleared here, as each new try starts.
        _state.update { it.copy(sending = true, error = null) }
        viewModelScope.launch {
            runCatching {
                snaps.send(
                    bytes,
                    s.isVideo,
                    s.recipients.toList(),
                    SnapOptions(s.mode, s.viewSeconds, s.allowSave, s.caption),
                )
            }.onSuccess {
                _state.update { it.copy(sending = false, sent = true) }
            }.onFailure {
                _state.update {
                    it.copy(sending = false, error = "Couldn't send. Check your internet and try again.")
                }
            }
        }
    }
}
