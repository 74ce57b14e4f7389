/*
 * Describes a pending snap as decoded by kotlinx.serialization, mapping the input's snake_case
 * keys onto camelCase properties.
 */
package com.lannovio.hush.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only mediaType has a default, so input without a media_type key decodes it as "photo"; the other
 * properties have no defaults.
 */
@Serializable
data class PendingSnap(
    val id: String,
    val sender: String,
    @SerialName("sender_name") val senderName: String,
    @SerialName("sender_color") val senderColor: String,
    val mode: String,
    @SerialName("media_type") val mediaType: String = "photo",
    @SerialName("view_seconds") val viewSeconds: Int?,
    @SerialName("allow_save") val allowSave: Boolean,
    val caption: String?,
    @SerialName("storage_path") val storagePath: String,
    @SerialName("created_at") val createdAt: String,
)
