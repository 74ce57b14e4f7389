package com.lannovio.hush.ui.viewer

import androidx.compose.runtime.MutableState
import com.lannovio.hush.data.InboxRepository
import com.lannovio.hush.data.LocalSnap
import com.lannovio.hush.data.VaultStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Files this snap into the vault (see [VaultStore.add]) and marks it saved on success. */
internal suspend fun saveSnapToVault(vault: VaultStore, snap: LocalSnap, inbox: InboxRepository, saved: MutableState<Boolean>) {
    // Any read or store failure is swallowed, and saved then stays false.
    runCatching {
        // The file read runs off the main thread.
        val bytes = withContext(Dispatchers.IO) { loadPhotoBytes(inbox, snap) }
        vault.add(snap, bytes)
    }.onSuccess { saved.value = true }
}
