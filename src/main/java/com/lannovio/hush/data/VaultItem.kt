package com.lannovio.hush.data

import kotlinx.serialization.Serializable

/**
 * Represents a single item stored in the local vault.
 *
 * @param id         identifier of the vault item.
 * @param senderId   userId of the person who sent the snap.
 * @param senderName displayName of the sender for display in the vault.
 * @param mediaType  media kind; "video" marks a video item.
 * @param sentAt     timestamp when the snap was sent.
 * @param savedAt    time when the item was saved.
 * @param caption    Optional caption attached to the snap.
 */
@Serializable
data class VaultItem(
    val id: String,
    val senderId: String,
    val senderName: String,
    val mediaType: String,
    val sentAt: String,
    val savedAt: Long,
    val caption: String? = null,
) {
    /**
     * Exact, case-sensitive match, so "Video" counts as not video. It has no backing field, so
     * kotlinx.serialization leaves it out of stored data.
     */
    val isVideo: Boolean get() = mediaType == "video"
}
