/*
 * Passes the base bitmap, note colour and copies of the strokes and texts to renderEdit. It then
 * writes the result as a quality-92 JPEG to a timestamp-named cache file, recycles the bitmap and
 * returns the file.
 */
package com.lannovio.hush.ui.edit

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import java.io.File
import java.io.FileOutputStream

internal fun renderEditFile(strokes: SnapshotStateList<Stroke>, texts: SnapshotStateList<TextItem>, context: Context, base: State<Bitmap?>, noteColor: MutableState<Color>): File {
    val bmp = renderEdit(base.value, noteColor.value, strokes.toList(), texts.toList())
    val out = File(context.cacheDir, "edit_${System.currentTimeMillis()}.jpg")
    FileOutputStream(out).use {
        bmp.compress(Bitmap.CompressFormat.JPEG, 92, it)
    }
    // Recycling is done only after compress has finished writing the stream.
    bmp.recycle()
    return out
}
