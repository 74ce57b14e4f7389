/*
 * Holds one friendship row decoded from snake_case JSON keys, with derived flags for its state and
 * a one-letter avatar initial.
 */
package com.lannovio.hush.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FriendEntry(
    @SerialName("friendship_id") val friendshipId: Long,
    @SerialName("friend_id") val friendId: String,
    @SerialName("display_name") val displayName: String,
    @SerialName("avatar_color") val avatarColor: String,
    val state: String,
) {
    val isFriend get() = state == "friend"
    val isIncoming get() = state == "incoming"
    /**
     * Names that are empty or only whitespace fall back to "?".
     */
    val initial get() = displayName.trim().firstOrNull()?.uppercase() ?: "?"
}
