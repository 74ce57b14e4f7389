package com.lannovio.hush.ui.viewer

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.lannovio.hush.data.InboxRepository
import com.lannovio.hush.data.LocalSnap

/** Decodes this snap's photo file into an in-memory Compose [ImageBitmap]. */
internal fun loadPhotoBitmap(inbox: InboxRepository, snap: LocalSnap): ImageBitmap? =
    BitmapFactory.decodeFile(inbox.store.photoFile(snap).absolutePath)?.asImageBitmap()
