package com.lannovio.hush.ui.viewer

import com.lannovio.hush.data.InboxRepository
import com.lannovio.hush.data.LocalSnap

/** Reads this snap's photo file into memory. */
fun loadPhotoBytes(inbox: InboxRepository, snap: LocalSnap): ByteArray =
    inbox.store.photoFile(snap).readBytes()
