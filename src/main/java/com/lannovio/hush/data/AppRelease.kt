package com.lannovio.hush.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A published build of the app. */
@Serializable
data class AppRelease(
    @SerialName("version_code") val versionCode: Int,
    @SerialName("version_name") val versionName: String,
    val notes: String? = null,
    @SerialName("apk_path") val apkPath: String,
    @SerialName("size_bytes") val sizeBytes: Long? = null,
)
