/*
 * Shows a spinner while loading, otherwise a box sized to the photo's aspect ratio that stacks the
 * photo, a canvas of ink strokes and the placed texts. Gestures on the box go to
 * editorPointerInput, which gets the same tool, in-progress point, stroke, colour, brush and
 * editing states that the drawing here reads. Stroke points and widths are kept normalized and are
 * scaled to the canvas size only when drawn.
 */
package com.lannovio.hush.ui.edit

import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp

@Composable
internal fun BoxWithConstraintsScope.EditorScreenBoxContent(
    loading: Boolean,
    aspect: Float,
    photo: Uri?,
    noteColor: MutableState<Color>,
    tool: MutableState<Tool>,
    drawColor: MutableState<Color>,
    brush: MutableState<Float>,
    current: MutableState<List<Offset>>,
    strokes: SnapshotStateList<Stroke>,
    editing: MutableState<TextEdit?>,
    baseImage: ImageBitmap?,
    texts: SnapshotStateList<TextItem>,
) {
    if (loading) {
        CircularProgressIndicator(color = Color.White)
    } else {
    // Size the canvas to the photo's aspect ratio so normalized text/ink
    // coordinates map onto it without cropping.
    val sizePx = remember { androidx.compose.runtime.mutableStateOf(androidx.compose.ui.unit.IntSize.Zero) }
    Box(
        Modifier
            .aspectRatio(aspect, maxWidth / maxHeight > aspect)
            .onSizeChanged { sizePx.value = it }
            .background(noteColor.value, RoundedCornerShape(if (photo == null) 24.dp else 0.dp))
            .pointerInput(tool.value, drawColor.value, brush.value) { editorPointerInput(tool, current, strokes, drawColor, brush, photo, noteColor, editing) },
    ) {
        baseImage?.let {
            Image(it, "Your photo", Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
        }
        Canvas(Modifier.fillMaxSize()) {
            fun DrawScope.drawStrokes(strokes: List<Stroke>, current: List<Offset>, color: Color, width: Float) {
                // The in-progress points are added as a temporary stroke in the current colour and
                // brush. They draw on top of the finished strokes but are not stored in the list.
                val all = if (current.isEmpty()) {
                    strokes
                } else {
                    strokes + Stroke(color, width, current)
                }
                all.forEach { worldStroke ->
                    if (worldStroke.points.size == 1) {
                        // A single point has no path length, so it is drawn as a dot with half the
                        // width as its radius. Width is a fraction of the canvas width: 0.01 on a
                        // 1000 px canvas gives a 5 px radius.
                        drawCircle(worldStroke.color, worldStroke.width * size.width / 2f, worldStroke.points[0].denorm(size.width, size.height))
                    } else {
                        val path = Path()
                        worldStroke.points.forEachIndexed { i, normPt ->
                            val o = normPt.denorm(size.width, size.height)
                            if (i == 0) path.moveTo(o.x, o.y) else path.lineTo(o.x, o.y)
                        }
                        // Round caps and joins keep polyline corners smooth, and the width scales
                        // with the canvas width.
                        drawPath(path, worldStroke.color, style = androidx.compose.ui.graphics.drawscope.Stroke(width = worldStroke.width * size.width, cap = StrokeCap.Round, join = StrokeJoin.Round))
                    }
                }
            }
            drawStrokes(strokes, current.value, drawColor.value, brush.value)
        }
        // Render Texts
        texts.forEach { t ->
            if (editing.value?.id != t.id) {
                PlacedText(
                    item = t,
                    canvas = sizePx.value,
                    editable = tool.value != Tool.DRAW,
                    onMove = { delta ->
                        val i = texts.indexOfFirst { it.id == t.id }
                        if (i >= 0) texts[i] = texts[i].copy(pos = texts[i].pos + delta)
                    },
                    onTap = { editing.value = TextEdit(t.id, t.text, t.color, t.size, t.pos) },
                )
            }
        }
    }
    }
}
