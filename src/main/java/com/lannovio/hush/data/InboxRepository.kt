package com.lannovio.hush.data

import android.util.Log
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.storage.storage
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.time.Duration.Companion.seconds

/**
 * Pulls pending snaps from Supabase into the [LocalSnapStore] and reports delivery/open back.
 */
class InboxRepository(
    private val supabase: SupabaseClient,
    val store: LocalSnapStore,
) {
    // Keeps concurrent syncs from processing the same snaps at once.
    private val syncLock = Mutex()

    /**
     * Fetches every pending snap into local storage, removes its blob from Storage and marks it
     * delivered. Returns how many new snaps were stored.
     *
     * A single snap that fails is logged and skipped; the rest of the batch still runs. A
     * cancelled sync ends at once.
     */
    suspend fun sync(): Int = syncLock.withLock {
        if (!signedIn()) {
            return@withLock 0
        }
        // A failure here is outside the per-snap catch and ends the whole sync with an exception.
        val pending = supabase.postgrest.rpc("pending_snaps").decodeList<PendingSnap>()
        val bucket = supabase.storage.from(SnapRepository.BUCKET)
        var fetched = 0
        pending.forEach { snap ->
            try {
                // An already stored snap skips the download but still gets deleted and marked
                // delivered, so a sync whose delete or mark failed is finished on a later run.
                if (!store.contains(snap.id)) {
                    val bytes = bucket.downloadAuthenticated(snap.storagePath)
                    store.add(
                        snap = LocalSnap(
                            id = snap.id,
                            senderId = snap.sender,
                            senderName = snap.senderName,
                            senderColor = snap.senderColor,
                            mode = snap.mode,
                            viewSeconds = snap.viewSeconds,
                            allowSave = snap.allowSave,
                            caption = snap.caption,
                            sentAt = snap.createdAt,
                            receivedAt = System.currentTimeMillis(),
                            file = snap.storagePath.substringAfterLast('/'),
                            mediaType = snap.mediaType,
                        ),
                        media = bytes,
                    )
                    // Only snaps newly stored in this run are counted, never ones already in the
                    // store.
                    fetched++
                }
                // A failed delete is ignored; the snap is still reported as delivered.
                runCatching { bucket.delete(snap.storagePath) }
                // If this throws, the catch below logs it and the snap stays pending on the
                // server, so the next sync retries it without downloading it again.
                mark(snap.id, "delivered")
            } catch (e: CancellationException) {
                // A cancelled sync stops here rather than running through the rest of the batch.
                throw e
            } catch (e: Throwable) {
                Log.w(TAG, "Couldn't fetch snap ${snap.id}", e)
            }
        }
        fetched
    }

    /** Receipts for the sender: how far each sent snap has gotten. */
    suspend fun sentStatus(): List<SentStatus> =
        supabase.postgrest.rpc("my_sent_status").decodeList<SentStatus>()

    /** Marks the snap viewed locally and reports it to the server as opened. */
    suspend fun markViewed(snap: LocalSnap) {
        // The local mark comes first, so the snap counts as viewed even when the report fails.
        store.markViewed(snap.id)
        runCatching { mark(snap.id, "opened") }
            .onFailure { Log.w(TAG, "Couldn't report ${snap.id} as opened", it) }
    }

    /**
     * Ensures a live session, restoring it from storage if none is loaded and refreshing it
     * when it expires within the next 60 seconds.
     *
     * Failures while restoring or refreshing are swallowed; the result only tells whether a
     * session is present afterwards.
     */
    suspend fun signedIn(): Boolean {
        val auth = supabase.auth
        if (auth.currentSessionOrNull() == null) {
            runCatching { auth.loadFromStorage() }
        }
        val session = auth.currentSessionOrNull()
        if (session == null) {
            Log.w(TAG, "No saved session")
            return false
        }
        // At least 60 seconds of validity remain, so no refresh is attempted.
        if (session.expiresAt >= Clock.System.now() + 60.seconds) {
            return auth.currentSessionOrNull() != null
        }
        runCatching { auth.refreshCurrentSession() }
            .onFailure { Log.w(TAG, "Session refresh failed", it) }
        return auth.currentSessionOrNull() != null
    }

    private suspend fun mark(id: String, status: String) {
        // Throws IllegalStateException when no session remains; both callers catch it.
        check(signedIn()) { "Not signed in" }
        supabase.postgrest.rpc("mark_snap", buildJsonObject {
            put("snap_id", id)
            put("new_status", status)
        })
    }

    companion object {
        private const val TAG = "HushInbox"
    }
}
