/*
 * Keeps an on-device inbox of snaps as a JSON index (a serialized StoreFile) plus one photo file
 * per snap in a "snaps" folder. Every change goes through edit, which applies a pure function
 * under a mutex on the IO dispatcher, writes the index, then publishes the result to both flows
 * and calls onChanged. get reads without the lock, while contains takes it.
 */
package com.lannovio.hush.data

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * On-device snap inbox. State is an index file; photos are separate files.
 */
class LocalSnapStore(context: Context) {

    private val dir = File(context.filesDir, "snaps").apply { mkdirs() }
    private val index = File(dir, "index.json")
    private val json = Json { ignoreUnknownKeys = true }
    private val mutex = Mutex()

    /** Called after every local change. */
    var onChanged: (() -> Unit)? = null

    /**
     * Property initializers run in order, so load here relies on dir, index and json above already
     * being set.
     */
    private val _state = MutableStateFlow(load())

    /**
     * Mirrors _state's snap list, and edit updates both together so they stay in step.
     */
    private val _snaps = MutableStateFlow<List<LocalSnap>>(_state.value.snaps)
    val snaps: StateFlow<List<LocalSnap>> get() = _snaps

    val lastVanished: Map<String, Long> get() = _state.value.lastVanished

    fun photoFile(snap: LocalSnap): File = File(dir, snap.file)

    fun get(id: String): LocalSnap? = _snaps.value.firstOrNull { it.id == id }

    suspend fun contains(id: String): Boolean = mutex.withLock {
        _state.value.snaps.any { it.id == id }
    }

    suspend fun add(snap: LocalSnap, media: ByteArray) = edit {
        File(dir, snap.file).writeBytes(media)
        // Drop this sender's opened, non-vanish snaps along with their photos.
        val evicted = it.snaps.filter { s ->
            s.senderId == snap.senderId && !s.isVanish && s.isOpened
        }
        evicted.forEach { old -> File(dir, old.file).delete() }
        // For example, if sender A has two snaps with isOpened true and isVanish false plus one
        // unopened snap, adding a new A snap leaves the unopened one and the new one.
        it.copy(snaps = it.snaps - evicted.toSet() + snap)
    }

    /** Mark viewed. Vanish snaps are removed and their sender's vanish time is recorded. */
    suspend fun markViewed(id: String) = edit { store ->
        val snap = store.snaps.firstOrNull { it.id == id } ?: return@edit store
        if (snap.isVanish) {
            File(dir, snap.file).delete()
            // Adding to the map replaces any earlier vanish time for the same sender.
            store.copy(snaps = store.snaps - snap,
                lastVanished = store.lastVanished + (snap.senderId to System.currentTimeMillis()))
        } else {
            store.copy(snaps = store.snaps.map {
                // openedAt is set only on the first view, and later calls keep the original time.
                if (it.id == id && it.openedAt == null) it.copy(openedAt = System.currentTimeMillis())
                else it
            })
        }
    }

    suspend fun setOnWidget(id: String, onWidget: Boolean) = edit { store ->
        store.copy(snaps = store.snaps.map { if (it.id == id) it.copy(onWidget = onWidget) else it })
    }

    suspend fun clear() = edit { store ->
        store.snaps.forEach { File(dir, it.file).delete() }
        // Replaces the whole state with StoreFile(), so lastVanished goes too.
        StoreFile()
    }

    private suspend fun edit(change: (StoreFile) -> StoreFile) = withContext(Dispatchers.IO) {
        mutex.withLock {
            val next = change(_state.value)
            // The index is written before the flows change, so if writing throws, in-memory state
            // stays as it was.
            index.writeText(json.encodeToString(StoreFile.serializer(), next))
            _state.value = next
            _snaps.value = next.snaps
        }
        // Runs after the lock is released, so a callback that calls edit again does not wait on
        // this non-reentrant mutex.
        onChanged?.invoke()
    }

    private fun load(): StoreFile = runCatching {
        // A missing index gives StoreFile(), and runCatching also maps a read or decode failure to
        // StoreFile() instead of throwing.
        if (index.exists()) json.decodeFromString(StoreFile.serializer(), index.readText()) else StoreFile()
    }.getOrDefault(StoreFile())
}
