package com.lannovio.hush.data

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The on-device vault. Saving is a local act: the media is encrypted with
 * [VaultCrypto] before it's written, and the index is one small JSON file.
 *
 * Layout: vault/<userId>/<snapId>.bin plus vault/<userId>/index.json, so each
 * account has its own vault. Writes go through a mutex; reads don't lock.
 */
class VaultStore(context: Context) {

    private val root = File(context.filesDir, "vault")
    private val json = Json { ignoreUnknownKeys = true }
    private val mutex = Mutex()
    private var userId: String? = null

    private val _items = MutableStateFlow<List<VaultItem>>(emptyList())
    val items: StateFlow<List<VaultItem>> = _items.asStateFlow()

    /**
     * Throws until open() sets an account, and creates the folder on first use.
     */
    private fun dir(): File =
        File(root, userId ?: error("No account")).apply { mkdirs() }

    private fun index(): File = File(dir(), "index.json")

    /** Load the saved set for this account; an unreadable index counts as empty. */
    suspend fun open(uid: String) = withContext(Dispatchers.IO) {
        mutex.withLock {
            userId = uid
            _items.value = runCatching {
                json.decodeFromString(ListSerializer(VaultItem.serializer()), index().readText())
            }.getOrElse { emptyList() }
        }
    }

    fun contains(id: String) = _items.value.any { it.id == id }

    /** Store [media] (plaintext, will be encrypted here) with its [snap] metadata. */
    suspend fun add(snap: LocalSnap, media: ByteArray) = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Saving an id already present does nothing, so existing media is never overwritten.
            if (_items.value.any { it.id == snap.id }) return@withLock
            File(dir(), "${snap.id}.bin").writeBytes(VaultCrypto.encrypt(media))
            val item = VaultItem(
                id = snap.id,
                senderId = snap.senderId,
                senderName = snap.senderName,
                mediaType = snap.mediaType,
                sentAt = snap.sentAt,
                savedAt = System.currentTimeMillis(),
                caption = snap.caption,
            )
            // Newest saves go first. The media file is already on disk, so a failed index write
            // leaves an unlisted .bin.
            save(listOf(item) + _items.value)
        }
    }

    /** Decrypt a saved item's media bytes for viewing. */
    suspend fun read(id: String): ByteArray = withContext(Dispatchers.IO) {
        // Takes no lock and throws if the item has no media file.
        VaultCrypto.decrypt(File(dir(), "$id.bin").readBytes())
    }

    suspend fun delete(id: String) = withContext(Dispatchers.IO) {
        mutex.withLock {
            // The entry leaves the index even when no file existed.
            File(dir(), "$id.bin").delete()
            save(_items.value.filterNot { it.id == id })
        }
    }

    /**
     * Callers hold the mutex. The file is written before the flow changes, so a failed write
     * leaves both on the old list.
     */
    private fun save(list: List<VaultItem>) {
        index().writeText(json.encodeToString(ListSerializer(VaultItem.serializer()), list))
        _items.value = list
    }
}
