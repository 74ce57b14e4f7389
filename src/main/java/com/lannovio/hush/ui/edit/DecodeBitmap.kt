/*
 * Decodes the whole byte array into a Bitmap; BitmapFactory returns null for undecodable data.
 */
package com.lannovio.hush.ui.edit

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.coroutines.CoroutineScope

internal fun CoroutineScope.decodeBitmap(bytes: ByteArray): Bitmap? {
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}
