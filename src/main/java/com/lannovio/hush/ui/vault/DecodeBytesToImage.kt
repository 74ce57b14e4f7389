package com.lannovio.hush.ui.vault

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** Decodes raw image bytes from the vault into an in-memory Compose [ImageBitmap]. */
fun decodeBytesToImage(bytes: ByteArray): ImageBitmap? =
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
