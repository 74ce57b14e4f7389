package com.lannovio.hush.ui.camera.filters

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import kotlin.math.hypot

/**
 * Draws face filters.
 *
 * Each face's eye and nose landmarks give a matrix that maps a unit face space
 * onto the real face (position + rotation + scale). Every filter draws its paths
 * and fills in that unit face space, so one function per filter is enough.
 * Multiple faces: each gets its own matrix.
 */
object FilterRenderer {

    /** Draw [filter] for every face in [faces] on [canvas]. */
    fun draw(canvas: Canvas, faces: List<FaceGeom>, filter: Filter) {
        // NONE exits before any matrix is built, so no per-face work is done.
        if (filter == Filter.NONE) return
        for (f in faces) {
            // A face with too small an eye span gets no matrix and is skipped, never drawn
            // untransformed.
            val m = faceMatrix(f) ?: continue
            // Save and restore around each face stop one face's matrix from compounding onto the
            // next face's.
            canvas.save()
            canvas.concat(m)
            when (filter) {
                Filter.DOG -> dog(canvas)
                Filter.BLACK_HEARTS -> blackHearts(canvas)
                Filter.CAT -> cat(canvas)
                Filter.BUNNY -> bunny(canvas)
                Filter.CROWN -> crown(canvas)
                Filter.SHADES -> shades(canvas)
                Filter.HEART_EYES -> heartEyes(canvas)
                Filter.BLUSH -> blush(canvas)
                // Never reached after the early return, but listed so the when stays exhaustive.
                Filter.NONE -> Unit
            }
            canvas.restore()
        }
    }

    // ------------------------------------------------------------------
    // The matrix: maps unit face space -> real face space
    //   +x = along the eye line (left eye -> right eye), +y = toward the nose,
    //   origin = midpoint between the eyes, one unit = eye span.
    //   Faces with an eye span under 4 px are skipped.
    // ------------------------------------------------------------------
    private fun faceMatrix(f: FaceGeom): Matrix? {
        val dx = f.rx - f.lx
        val dy = f.ry - f.ly
        // Example with sampleFace(1000f): eyes at (380,550) and (620,550) give dx=240, dy=0,
        // span=240 and midpoint (500,550).
        val span = hypot(dx, dy)
        // A zero span would give a singular matrix, and anything under 4 px is dropped along with
        // it.
        if (span < 4f) return null

        val cx = (f.lx + f.rx) / 2f
        val cy = (f.ly + f.ry) / 2f

        // y-axis = perpendicular of the eye line, flipped to the nose side
        var ux = -dy
        // (-dy, dx) is the eye line turned 90 degrees at the same length, so both axes scale by
        // span with no shear. In the example it is (0,240).
        var uy = dx
        val tx = f.nx - cx
        val ty = f.ny - cy
        // A positive dot product means the perpendicular already points toward the nose; otherwise
        // it is flipped. Example: t=(0,130), u=(0,240), dot 31200, so it is kept.
        if (tx * ux + ty * uy < 0f) { ux = -ux; uy = -uy }
        val m = Matrix()
        // Row-major 3x3 affine whose columns are the unit x axis, the unit y axis and the origin.
        // Example: unit (0,1) lands at (500,790), and the nose at (500,680) is unit (0, 0.54).
        m.setValues(
            floatArrayOf(
                dx, ux, cx,          // x' = dx*X + ux*Y + cx
                dy, uy, cy,          // y' = dy*X + uy*Y + cy
                0f, 0f, 1f
            )
        )
        return m
    }

    // ------------------------------------------------------------------
    // Style helpers (flat colors)
    // ------------------------------------------------------------------
    private fun fill(color: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color; style = Paint.Style.FILL
    }

    private fun stroke(color: Int, width: Float) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Widths are in unit-face space, so they scale with the face: 0.05 on a 240 px eye span
        // draws 12 px.
        this.color = color; style = Paint.Style.STROKE; this.strokeWidth = width
        strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }

    /** Oval in unit space: center (cx,cy), full size (w,h), rotated [rot] deg. */
    private fun oval(c: Canvas, cx: Float, cy: Float, w: Float, h: Float, p: Paint, rot: Float = 0f) {
        // Rotation is in degrees about the oval's own centre and is applied inside the face
        // transform.
        c.save(); c.rotate(rot, cx, cy)
        c.drawOval(RectF(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2), p)
        c.restore()
    }

    /** Heart path around (cx,cy), scaled by [s]. */
    private fun heart(cx: Float, cy: Float, s: Float): Path = Path().apply {
        moveTo(cx, cy + 0.5f * s)                       // bottom tip
        // Two mirrored cubics run from the bottom tip up to the top notch at cy - 0.22s and back
        // down.
        cubicTo(cx - 0.95f * s, cy - 0.05f * s, cx - 0.5f * s, cy - 0.7f * s, cx, cy - 0.22f * s)
        cubicTo(cx + 0.5f * s, cy - 0.7f * s, cx + 0.95f * s, cy - 0.05f * s, cx, cy + 0.5f * s)
        close()
    }

    // ==================================================================
    // 🐶 DOG — coords are in unit-FACE space (see faceMatrix). +x = eye-line
    // direction, +y = toward the nose, (0,0) = between the eyes, one unit = eye span.
    // ==================================================================
    private fun dog(c: Canvas) {
        val fur = fill(Color.rgb(0x8B, 0x5A, 0x2B))     // ears
        val inner = fill(Color.rgb(0xE8, 0xA0, 0x8C))   // ear inner
        // sgn mirrors each shape across the centre line, and the signed tilt makes both ears lean
        // outward.
        for (sgn in listOf(-1f, 1f)) {
            val x = 1.15f * sgn
            val tilt = sgn * 28f
            oval(c, x, -1.25f, 0.75f, 1.25f, fur, tilt)
            oval(c, 1.12f * sgn, -1.15f, 0.38f, 0.75f, inner, tilt)
        }
        // Nose — dark, with a soft shine.
        oval(c, 0f, 0.55f, 0.60f, 0.38f, fill(Color.rgb(0x1A, 0x14, 0x12)))
        // Drawn after the nose so the shine sits on top, and alpha 170 keeps it partly
        // transparent.
        oval(c, -0.10f, 0.48f, 0.16f, 0.08f, fill(Color.argb(170, 255, 255, 255)))
        // Tongue — a soft pink tab.
        c.drawPath(
            Path().apply {
                moveTo(-0.22f, 1.25f); lineTo(0.22f, 1.25f)
                quadTo(0.26f, 1.75f, 0f, 1.78f)
                quadTo(-0.26f, 1.75f, -0.22f, 1.25f); close()
            },
            fill(Color.rgb(0xF2, 0x6D, 0x8E)),
        )
        // The centre crease of the tongue, drawn over the pink fill.
        c.drawLine(0f, 1.30f, 0f, 1.60f, stroke(Color.rgb(0xC9, 0x45, 0x6A), 0.04f))
    }

    // ==================================================================
    // 🖤 BLACK HEARTS
    // ==================================================================
    private fun blackHearts(c: Canvas) {
        val black = fill(Color.rgb(0x12, 0x10, 0x10))
        val rim = stroke(Color.WHITE, 0.05f)
        val pts = listOf(-1.45f to -1.05f, -0.80f to -1.60f, 0f to -1.85f, 0.80f to -1.60f, 1.45f to -1.05f)
        for ((i, xy) in pts.withIndex()) {
            val (x, y) = xy
            // The middle heart (index 2) is drawn larger than the four around it.
            val p = heart(x, y, if (i == 2) 0.62f else 0.48f)
            // The fill goes first and the white rim second, so the outline stays visible over the
            // fill.
            c.drawPath(p, black); c.drawPath(p, rim)
        }
    }

    // ==================================================================
    // 🐱 CAT
    // ==================================================================
    private fun cat(c: Canvas) {
        val dark = fill(Color.rgb(0x4A, 0x4A, 0x4A))
        val inner = fill(Color.rgb(0xF4, 0xA6, 0xB8))
        for (sgn in listOf(-1f, 1f)) {
            // ear triangle
            val outer = 0.45f * sgn
            c.drawPath(Path().apply { moveTo(outer, -1.05f); lineTo(1.25f * sgn, -1.95f); lineTo(1.45f * sgn, -0.75f); close() }, dark)
            // inner-ear pink
            c.drawPath(Path().apply { moveTo(0.7f * sgn, -1.05f); lineTo(1.22f * sgn, -1.65f); lineTo(1.3f * sgn, -0.95f); close() }, inner)
            val wk = stroke(Color.rgb(0x22, 0x22, 0x22), 0.035f)
            // Three whiskers per side: inner ends 0.08 apart and outer ends 0.2 apart, so they fan
            // outward.
            for (i in -1..1) {
                c.drawLine(0.4f * sgn, 0.8f + 0.08f * i, 1.3f * sgn, 0.7f + 0.2f * i, wk)
            }
        }
        // nose (small triangle)
        c.drawPath(Path().apply { moveTo(-0.16f, 0.5f); lineTo(0.16f, 0.5f); lineTo(0f, 0.7f); close() }, inner)
    }

    // ==================================================================
    // 🐰 BUNNY
    // ==================================================================
    private fun bunny(c: Canvas) {
        val white = fill(Color.WHITE)
        val pink = fill(Color.rgb(0xF7, 0xB8, 0xC8))
        val edge = stroke(Color.rgb(0xDD, 0xD6, 0xD0), 0.04f)
        for (sgn in listOf(-1f, 1f)) {
            val base = 0.55f * sgn
            oval(c, base, -2.05f, 0.55f, 1.6f, white, 10f * sgn)
            // The same oval is stroked after the fill to outline it, and the pink inner ear is
            // drawn last, on top.
            oval(c, base, -2.05f, 0.55f, 1.6f, edge, 10f * sgn)
            oval(c, base, -2.0f, 0.26f, 1.2f, pink, 10f * sgn)
        }
        // nose
        oval(c, 0f, 0.55f, 0.28f, 0.20f, pink)
    }

    // ==================================================================
    // 👑 CROWN
    // ==================================================================
    private fun crown(c: Canvas) {
        val gold = fill(Color.rgb(0xFF, 0xC8, 0x3D))
        val rim = stroke(Color.rgb(0xB8, 0x86, 0x0B), 0.05f)
        // spiky band above forehead
        val band = Path().apply {
            moveTo(-1.05f, -1.25f)   // left base
            lineTo(-1.15f, -2.00f)   // spike L tip
            lineTo(-0.55f, -1.60f)   // dip
            lineTo(0.00f, -2.20f)    // center tip (big)
            lineTo(0.55f, -1.60f)
            lineTo(1.15f, -2.00f)
            lineTo(1.05f, -1.25f)    // right base
            close()
        }
        c.drawPath(band, gold); c.drawPath(band, rim)
        // Gems are drawn after the band so they sit over the gold.
        c.drawCircle(0f, -1.50f, 0.13f, fill(Color.rgb(0xE5, 0x39, 0x35)))   // gems
        c.drawCircle(-0.60f, -1.40f, 0.09f, fill(Color.rgb(0x1E, 0x88, 0xE5)))
        c.drawCircle(0.60f, -1.40f, 0.09f, fill(Color.rgb(0x1E, 0x88, 0xE5)))
    }

    // ==================================================================
    // 🕶 SHADES
    // ==================================================================
    private fun shades(c: Canvas) {
        val black = fill(Color.rgb(0x10, 0x10, 0x14))
        val rim = stroke(Color.rgb(0x10, 0x10, 0x14), 0.08f)
        for (sgn in listOf(-1f, 1f)) {
            val ex = 0.50f * sgn
            // Eyes sit at x = ±0.5 because one unit is the eye span with the origin between them,
            // so each lens is centred on an eye.
            c.drawRoundRect(RectF(ex - 0.42f, -0.28f, ex + 0.42f, 0.30f), 0.18f, 0.18f, black)
            // glint
            c.drawLine(ex - 0.25f, -0.15f, ex - 0.05f, -0.15f, stroke(Color.argb(150, 255, 255, 255), 0.06f))
            // temple arm going back
            c.drawLine(0.92f * sgn, -0.12f, 1.35f * sgn, -0.20f, rim)
        }
        // bridge
        c.drawLine(-0.08f, -0.12f, 0.08f, -0.12f, rim)
    }

    // ==================================================================
    // 😍 HEART EYES
    // ==================================================================
    private fun heartEyes(c: Canvas) {
        val red = fill(Color.rgb(0xE5, 0x2D, 0x4F))
        val rim = stroke(Color.WHITE, 0.05f)
        // x = ±0.5 puts each heart on an eye, as with the shades.
        for (x in listOf(-0.5f, 0.5f)) {
            val p = heart(x, 0.02f, 0.75f)
            c.drawPath(p, red); c.drawPath(p, rim)
        }
    }

    // ==================================================================
    // ☺ BLUSH — soft cheek circles + a few stars
    // ==================================================================
    private fun blush(c: Canvas) {
        val cheek = fill(Color.argb(110, 0xFF, 0x6F, 0x91))
        c.drawCircle(-0.80f, 0.72f, 0.32f, cheek)
        c.drawCircle(0.80f, 0.72f, 0.32f, cheek)
        // small 4-point stars
        val gold = fill(Color.rgb(0xFF, 0xD4, 0x00))
        for ((x, y, s) in listOf(
            Triple(-1.40f, -0.90f, 0.30f),
            Triple(1.35f, -1.20f, 0.36f),
            Triple(1.60f, 0.20f, 0.22f),
            Triple(-1.55f, 0.40f, 0.20f),
        )) {
            val p = Path().apply {
                // Each quad bends toward the centre point, giving concave sides and four sharp
                // tips at distance s from the centre.
                moveTo(x, y - s); quadTo(x, y, x + s, y); quadTo(x, y, x, y + s); quadTo(x, y, x - s, y); quadTo(x, y, x, y - s); close()
            }
            c.drawPath(p, gold)
        }
    }

    /**
     * Stand-in face scaled to [size] pixels.
     */
    fun sampleFace(size: Float): FaceGeom =
        FaceGeom(
            lx = size * 0.38f, ly = size * 0.55f,   // left eye
            rx = size * 0.62f, ry = size * 0.55f,   // right eye
            nx = size * 0.50f, ny = size * 0.68f,   // nose base, below the eye line
        )
}
