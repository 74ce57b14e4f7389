package com.lannovio.hush.ui.edit

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.lannovio.hush.ui.theme.Hush

const val NOTE_WIDTH = 1080
const val NOTE_HEIGHT = 1920
const val TEXT_LINE_HEIGHT = 1.2f

/**
 * Draw palette. White-first, reused for both the stroke colour and the text
 * colour.
 */
val DRAW_COLORS = listOf(
    Color.White,
    Hush.ink, // near black
    Hush.yellow,
    Color(0xFFE5394F), // red
    Color(0xFFFF7FA3), // pink
    Color(0xFF3B82F6), // blue
    Color(0xFF22C55E), // green
)

/** Sticky-note backgrounds for a virtual note (no photo). */
val NOTE_COLORS = listOf(
    Hush.yellow,
    Hush.ink, // near black
    Color(0xFFFF9EBB), // pink
    Color(0xFF7ED9B5), // mint
    Color(0xFF8EC5F5), // light blue
    Color.White,
)

/** Stroke widths as a fraction of canvas width. */
val BRUSH_SIZES = listOf(0.008f, 0.016f, 0.030f)
/** Text sizes (as a fraction of canvas width), for S / M / L. */
val TEXT_SIZES = listOf(0.050f, 0.075f, 0.110f)

/**
 * Render the drawn strokes and text onto a single bitmap you can share.
 *
 * With [base] non-null the result starts from that photo at its native size;
 * without it (no photo selected) the result is a plain canvas filled with
 * [noteColor]. Strokes and text are drawn on top, mapping normalized
 * coordinates to pixels.
 */
fun renderEdit(base: Bitmap?, noteColor: Color, strokes: List<Stroke>, texts: List<TextItem>): Bitmap {
    val w = base?.width ?: NOTE_WIDTH
    val h = base?.height ?: NOTE_HEIGHT
    val result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(result)
    if (base != null) canvas.drawBitmap(base, 0f, 0f, null)
    else canvas.drawColor(noteColor.toArgb()) // photo-less note: solid background

    for (s in strokes) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = s.color.toArgb()
            style = Paint.Style.STROKE
            // Widths scale with canvas width only, so a stroke keeps its size relative to width on
            // any aspect ratio; 0.016 × 1080 = 17.28 px.
            strokeWidth = s.width * w
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }

        if (s.points.size == 1) {
            // Single tap: draw a filled dot (a stroked path with one point
            // draws nothing on Android).
            val p = s.points[0]
            // The oval's diameter equals the stroke width, so a tap matches a drawn line's
            // thickness.
            val r = RectF(
                p.x * w - paint.strokeWidth / 2f, p.y * h - paint.strokeWidth / 2f,
                p.x * w + paint.strokeWidth / 2f, p.y * h + paint.strokeWidth / 2f,
            )
            paint.style = Paint.Style.FILL
            canvas.drawOval(r, paint)
        } else {
            // Empty point lists land here and draw nothing.
            val path = Path()
            for ((i, p) in s.points.withIndex()) {
                if (i == 0) path.moveTo(p.x * w, p.y * h)
                else path.lineTo(p.x * w, p.y * h)
            }
            canvas.drawPath(path, paint)
        }
    }

    for (t in texts) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = t.color.toArgb()
            // Text also scales by width; size M on a note is 0.075 × 1080 = 81 px.
            textSize = t.size * w
            typeface = Typeface.DEFAULT_BOLD
            textAlign = Paint.Align.CENTER
            // Drop shadow behind the text.
            setShadowLayer(textSize * 0.08f, 0f, textSize * 0.04f, android.graphics.Color.argb(120, 0, 0, 0))
        }
        // Empty text still yields one empty line.
        val lines = t.text.split('\n')
        val lineH = paint.textSize * TEXT_LINE_HEIGHT
        val cx = t.pos.x * w
        // Center the whole block on the position, vertically.
        val top = t.pos.y * h - (lineH * lines.size) / 2f
        val metrics = paint.fontMetrics
        for ((i, line) in lines.withIndex()) {
            // Approximate a centered baseline for the i-th line.
            val baseline = top + i * lineH + (lineH - (metrics.descent - metrics.ascent)) / 2f - metrics.ascent
            canvas.drawText(line, cx, baseline, paint)
        }
    }
    return result
}
