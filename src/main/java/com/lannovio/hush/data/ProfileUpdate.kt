/*
 * Update payload whose fields serialize as the display_name and avatar_color columns.
 */
package com.lannovio.hush.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProfileUpdate(
    @SerialName("display_name") val displayName: String,
    @SerialName("avatar_color") val avatarColor: String,
)
