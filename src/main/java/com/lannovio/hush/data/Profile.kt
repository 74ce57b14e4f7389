package com.lannovio.hush.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The signed-in user's `profiles` row. */
@Serializable
data class Profile(
    val id: String,
    @SerialName("display_name") val displayName: String,
    @SerialName("avatar_color") val avatarColor: String,
    @SerialName("invite_code") val inviteCode: String,
) {
    /** As in FriendEntry: a blank name shows "?". */
    val initial get() = displayName.trim().firstOrNull()?.uppercase() ?: "?"
}
