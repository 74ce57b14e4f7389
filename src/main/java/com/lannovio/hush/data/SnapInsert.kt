/*
 * Kotlinx-serializable snap record; SerialName maps viewSeconds, allowSave, storagePath and
 * mediaType to snake_case keys, while viewSeconds and caption may be null.
 */
package com.lannovio.hush.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SnapInsert(
    val id: String,
    val sender: String,
    val receiver: String,
    val mode: String,
    @SerialName("view_seconds") val viewSeconds: Int?,
    @SerialName("allow_save") val allowSave: Boolean,
    val caption: String?,
    @SerialName("storage_path") val storagePath: String,
    @SerialName("media_type") val mediaType: String,
)
