/*
 * Turns editor gestures into state the caller holds: with the draw tool a drag fills current and,
 * on release, commits it to strokes; with the text tool a tap starts a TextEdit. Positions are
 * stored after passing through norm(size).
 */
package com.lannovio.hush.ui.edit

import android.net.Uri
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope
import com.lannovio.hush.ui.theme.Hush

internal suspend fun PointerInputScope.editorPointerInput(
    tool: MutableState<Tool>,
    current: MutableState<List<Offset>>,
    strokes: SnapshotStateList<Stroke>,
    drawColor: MutableState<Color>,
    brush: MutableState<Float>,
    photo: Uri?,
    noteColor: MutableState<Color>,
    editing: MutableState<TextEdit?>,
) {
    // tool is read once on entry, so a later tool change takes effect only if this function is
    // restarted; any other tool handles no gestures.
    if (tool.value == Tool.DRAW) {
        // Each move replaces current with a new, longer list; on end the points become a Stroke
        // with the colour and width set at that moment, and cancel drops them.
        detectDragGestures(
            onDragStart = { current.value = listOf(it.norm(size)) },
            onDragEnd = {
                strokes.add(
                    Stroke(
                        drawColor.value,
                        brush.value,
                        current.value,
                    ),
                )
                current.value = emptyList()
            },
            onDragCancel = { current.value = emptyList() },
        ) { change, _ ->
            current.value = (current.value + change.position.norm(size))
        }
    } else if (tool.value == Tool.TEXT) {
        // A tap replaces any text edit in progress with an empty one at TEXT_SIZES[1].
        detectTapGestures { offset ->
            editing.value = TextEdit(
                null,
                "",
                // Dark text on a plain note unless the note itself is dark; white otherwise.
                if (photo == null && noteColor.value != Hush.ink) {
                    Hush.ink
                } else {
                    Color.White
                },
                TEXT_SIZES[1],
                offset.norm(size),
            )
        }
    }
}
