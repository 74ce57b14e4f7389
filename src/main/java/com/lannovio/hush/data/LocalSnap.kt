package com.lannovio.hush.data

import kotlinx.serialization.Serializable

/**
 * A snap kept locally on this device.
 *
 *  - file    : filename of the snap's stored media.
 *  - openedAt: non-null once the snap has been opened.
 *  - onWidget: whether this snap still appears on the widget.
 */
@Serializable
data class LocalSnap(
    val id: String,
    val senderId: String,
    val senderName: String,
    val senderColor: String,
    val mode: String,
    val viewSeconds: Int?,
    val allowSave: Boolean,
    val caption: String?,
    val sentAt: String,
    val receivedAt: Long,
    val file: String,
    val mediaType: String = "photo",   // "photo" or "video"
    val openedAt: Long? = null,
    val onWidget: Boolean = true,
) {
    /**
     * mode holds the stored db string, so any value other than SnapMode.VANISH.db, including
     * unknown ones, counts as not vanish.
     */
    val isVanish: Boolean get() = mode == SnapMode.VANISH.db
    val isOpened: Boolean get() = openedAt != null
    /**
     * Only the exact string "video" counts; anything else plays as a photo.
     */
    val isVideo: Boolean get() = mediaType == "video"
}
