/*
 * Reads and updates the profiles row matching the signed-in user's id, which uid() resolves on
 * every call.
 */
package com.lannovio.hush.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from

/** The signed-in user's profile (display name + avatar colour), keyed by the Supabase user id. */
class ProfileRepository(private val supabase: SupabaseClient) {
    /**
     * Throws IllegalStateException when no user is signed in.
     */
    private fun uid(): String =
        supabase.auth.currentUserOrNull()?.id ?: error("Not signed in")

    /**
     * first() throws NoSuchElementException if no row matches the id.
     */
    suspend fun myProfile(): Profile =
        supabase.from("profiles")
            .select { filter { eq("id", uid()) } }
            .decodeList<Profile>()
            .first()

    /**
     * Trims the name but sends the colour unchanged.
     */
    suspend fun updateMyProfile(displayName: String, avatarColor: String) {
        supabase.from("profiles").update(
            ProfileUpdate(displayName = displayName.trim(), avatarColor = avatarColor),
        ) { filter { eq("id", uid()) } }
    }
}
