/*
 * Wraps Supabase Postgres RPC calls for listing friends, adding one by invite code, answering a
 * request and removing a friendship. It also has helpers that pull an invite code out of typed
 * text and build the text for its QR code. Each call suspends and sends its parameters as a JSON
 * object.
 */
package com.lannovio.hush.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Friend list and friend-request actions. */
class FriendRepository(private val supabase: SupabaseClient) {

    suspend fun myFriends(): List<FriendEntry> =
        supabase.postgrest.rpc("my_friends")
            .decodeList<FriendEntry>()

    suspend fun addByCode(code: String): AddFriendResult {
        val raw = supabase.postgrest.rpc(
            "add_friend",
            buildJsonObject { put("code", code) },
        ).decodeAs<String>()
        // Matches the returned string to an AddFriendResult name without regard to case, so a
        // lowercase reply still matches. Any reply that matches no entry throws
        // IllegalStateException.
        return AddFriendResult.entries.firstOrNull { it.name.equals(raw, ignoreCase = true) }
            ?: error("Unexpected add_friend result: $raw")
    }

    suspend fun respond(friendshipId: Long, accept: Boolean) {
        supabase.postgrest.rpc(
            "respond_friend",
            buildJsonObject {
                // The friendship id is sent under the key request_id.
                put("request_id", friendshipId)
                put("accept", accept)
            },
        )
    }

    suspend fun remove(friendshipId: Long) {
        supabase.postgrest.rpc(
            "remove_friendship",
            buildJsonObject { put("request_id", friendshipId) },
        )
    }
}

const val MAX_FRIENDS = 10

/**
 * Pulls a "HUSH-XXXX" code out of free-form input, ignoring case and spaces.
 */
fun extractInviteCode(raw: String): String? =
    CODE_PATTERN.find(raw.uppercase().replace(" ", ""))?.value

/**
 * Builds the payload to encode into an invite code's QR.
 */
fun inviteQrPayload(code: String): String = "hush://add/$code"

/**
 * The pattern matches only uppercase letters and digits, so extractInviteCode uppercases the input
 * and strips spaces first. For example, "hush - ab12" becomes "HUSH-AB12".
 */
private val CODE_PATTERN = Regex("HUSH-[A-Z0-9]{4}")
