package com.lannovio.hush.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.storage.storage
import io.ktor.http.ContentType
import java.util.UUID

class SnapRepository(private val supabase: SupabaseClient) {

    companion object {
        const val BUCKET = "snaps"
    }

    /**
     * Uploads [media] once per receiver and inserts a snap row for each.
     */
    suspend fun send(
        media: ByteArray,
        isVideo: Boolean,
        receivers: List<String>,
        options: SnapOptions,
    ) {
        // Fails before any upload when no user is signed in.
        val senderId = supabase.auth.currentUserOrNull()?.id
            ?: error("Not signed in")
        val bucket = supabase.storage.from(BUCKET)

        for (recipientId in receivers) {
            // One id per recipient names both the row and the file, e.g. "r1/<snapId>.jpg".
            val snapId = UUID.randomUUID().toString()
            val path = "$recipientId/$snapId.${if (isVideo) "mp4" else "jpg"}"

            bucket.upload(path, media) {
                // An existing path makes the upload fail instead of overwriting it.
                upsert = false
                contentType = if (isVideo) ContentType.Video.MP4 else ContentType.Image.JPEG
            }

            // The row is written only after its upload succeeds; a failure stops the loop, leaving
            // earlier recipients sent.
            supabase.from("snaps").insert(
                listOf(
                    SnapInsert(
                        id = snapId,
                        sender = senderId,
                        receiver = recipientId,
                        mode = options.mode.db,
                        // Only Vanish photos carry a view timer.
                        viewSeconds = if (options.mode == SnapMode.VANISH && !isVideo) options.viewSeconds else null,
                        // Stay snaps are always savable; a Vanish snap only is if toggled.
                        allowSave = options.mode == SnapMode.STAY || options.allowSave,
                        caption = options.caption.trim().ifEmpty { null },
                        storagePath = path,
                        mediaType = if (isVideo) "video" else "photo",
                    )
                )
            )
        }
    }
}

/** View-time choices for a Vanish Mode snap, in seconds, or null for no time limit. */
val VIEW_TIMES = listOf(5, 10, 30, null)
