package com.lannovio.hush.data

import com.google.firebase.messaging.FirebaseMessaging
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.tasks.await
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Registers and removes this device's FCM token on the server. */
class PushRepository(
    private val supabase: SupabaseClient,
    private val inbox: InboxRepository,
) {
    /** Register the FCM token with the server. No-op when not signed in. */
    suspend fun register(token: String? = null) {
        if (!inbox.signedIn()) return
        // A passed token is sent as is; otherwise the current Firebase token is fetched.
        val fcmToken = token ?: FirebaseMessaging.getInstance().token.await()
        supabase.postgrest.rpc(
            "register_device",
            buildJsonObject { put("fcm_token", fcmToken) },
        )
    }

    /** Best-effort token removal; failures are ignored. */
    suspend fun unregister() {
        // Without a Firebase token there is nothing to remove, so this returns quietly.
        val token = runCatching { FirebaseMessaging.getInstance().token.await() }.getOrNull() ?: return
        // RPC errors are swallowed, so unregister() returns normally even when removal fails.
        runCatching {
            supabase.postgrest.rpc(
                "unregister_device",
                buildJsonObject { put("fcm_token", token) },
            )
        }
    }
}
