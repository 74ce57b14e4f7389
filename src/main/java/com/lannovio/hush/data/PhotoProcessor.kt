package com.lannovio.hush.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Turns a picked or captured photo or video into the bytes that are sent. */
class PhotoProcessor(private val context: Context) {

    class MediaTooBig(message: String) : Exception(message)

    /** JPEG bytes of the image, upright, with its longest side at most [MAX_SIDE]. */
    suspend fun prepare(uri: Uri): ByteArray = withContext(Dispatchers.IO) {
        val bytes = read(uri)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // Decoding at a power-of-two sample first keeps a large photo from filling memory.
        var sample = 1
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: error("Not an image")
        val matrix = Matrix()
        val scale = MAX_SIDE.toFloat() / max(decoded.width, decoded.height)
        if (scale < 1f) matrix.postScale(scale, scale)
        val exif = ExifInterface(bytes.inputStream())
        if (exif.isFlipped) matrix.postScale(-1f, 1f)
        matrix.postRotate(exif.rotationDegrees.toFloat())
        val upright = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        ByteArrayOutputStream().also { upright.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }.toByteArray()
    }

    /** The video's bytes as they are; one over [MAX_VIDEO_BYTES] is refused. */
    suspend fun prepareVideo(uri: Uri): ByteArray = withContext(Dispatchers.IO) {
        val bytes = read(uri)
        if (bytes.size > MAX_VIDEO_BYTES) {
            throw MediaTooBig("That video is too big to send. Pick one under ${MAX_VIDEO_BYTES / 1_000_000} MB.")
        }
        bytes
    }

    /** The video's first frame, or null when it can't be read. */
    suspend fun videoThumbnail(uri: Uri): Bitmap? = withContext(Dispatchers.IO) {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            retriever.getFrameAtTime(0)
        } catch (e: Exception) {
            null
        } finally {
            retriever.release()
        }
    }

    private fun read(uri: Uri): ByteArray =
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: error("Can't open $uri")

    companion object {
        const val MAX_SIDE = 1600
        const val JPEG_QUALITY = 88
        const val MAX_VIDEO_BYTES = 30_000_000
    }
}
