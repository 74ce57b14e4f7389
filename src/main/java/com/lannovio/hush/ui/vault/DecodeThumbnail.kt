package com.lannovio.hush.ui.vault

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Decodes raw image bytes into a small sampled [ImageBitmap] for tile thumbnails, to keep
 * memory low.
 */
fun decodeThumbnail(bytes: ByteArray): ImageBitmap? {
    // Sample size 4 keeps every fourth pixel per side: 4000x3000 decodes to 1000x750.
    val opts = BitmapFactory.Options().apply { inSampleSize = 4 }
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)?.asImageBitmap()
}
