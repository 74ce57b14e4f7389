/*
 * Builds an Android Compose editor for marking up a photo, or for a blank coloured note when no
 * photo is given. A loaded photo is decoded into a bitmap and shown on an artboard with the same
 * aspect ratio; the note uses a 9:16 artboard instead. Strokes and text items live as state lists
 * in EditorScreen, and their points, positions, widths and font sizes are stored as fractions of
 * the artboard, so norm and denorm map them to any pixel size. The current Tool decides what a
 * gesture does: TEXT taps open the TextEditor overlay, DRAW drags record a stroke, and MOVE lets
 * PlacedText items be dragged or tapped to edit them again. Next renders the marks to a file off
 * the main thread and passes its Uri to onDone.
 */
package com.lannovio.hush.ui.edit

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke as StrokeStyle
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.lannovio.hush.data.PhotoProcessor
import com.lannovio.hush.ui.components.PrimaryButton
import com.lannovio.hush.ui.theme.Hush
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A null photo puts the screen in note mode: it starts on the TEXT tool with ink colour, fills the
 * artboard with noteColor, adds a note-colour row and reserves 140dp at the bottom instead of
 * 88dp.
 */
@Composable
fun EditorScreen(
    photo: Uri?,
    photos: PhotoProcessor,
    onBack: () -> Unit,
    onDone: (Uri) -> Unit,
) {
    // Reloads whenever photo changes. A null photo, or any failure in prepare or decode, leaves
    // base null; a failure also sets failed, so the user is told.
    var failed by remember(photo) { mutableStateOf(false) }
    // prepare runs in the producer coroutine and only the decode moves to Dispatchers.Default.
    // BitmapFactory returns null for bytes it cannot decode, which also ends as a null value and
    // so sets failed.
    val base by produceState<Bitmap?>(null, photo) {
        val u = photo ?: return@produceState
        value = runCatching {
            val bytes = photos.prepare(u)
            withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
        }.getOrNull()
        // This is reached only for a non-null photo, so in note mode failed stays false as
        // remember(photo) reset it.
        failed = value == null
    }
    // Kept in drawing order; Undo pops from the end.
    val strokes = remember { mutableStateListOf<Stroke>() }
    val texts = remember { mutableStateListOf<TextItem>() }
    // Normalized points of the drag in progress. Each move assigns a new list, and that assignment
    // is what makes the Canvas redraw the live stroke.
    var current by remember { mutableStateOf(emptyList<Offset>()) }
    var tool by remember { mutableStateOf(if (photo == null) Tool.TEXT else Tool.MOVE) }
    var color by remember { mutableStateOf(if (photo == null) Hush.ink else Color.White) }
    var brushSize by remember { mutableStateOf(BRUSH_SIZES[1]) }
    var noteColor by remember { mutableStateOf(NOTE_COLORS[0]) }
    var editing by remember { mutableStateOf<TextEdit?>(null) }
    var saving by remember { mutableStateOf(false) }
    // New items take ids from here. An edit for a new item carries a null id, which matches no
    // stored item, so the TextEditor callback takes its add branch.
    var nextId by remember { mutableStateOf(1L) }
    val baseImage = remember(base) { base?.asImageBitmap() }
    // Width over height. A 4000x3000 photo gives 1.333; with no bitmap the note is 9/16 = 0.5625,
    // a portrait box.
    val boxRatio = base?.let { it.width.toFloat() / it.height } ?: (9f / 16f)
    // True while the photo loads and after it fails; it hides the artboard and disables Next.
    val placeholder = photo != null && base == null
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    Box(modifier = Modifier.fillMaxSize().background(Hush.ink)) {
        // Artboard centered in the canvas area; marks are stored as fractions of it.
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(bottom = if (photo == null) 140.dp else 88.dp),
            contentAlignment = Alignment.Center,
        ) {
            if (failed) Text("Couldn't open that photo.", color = Color.White)
            if (placeholder) return@BoxWithConstraints
            // If the space is narrower than the image, the width limits the artboard. In 400x800dp
            // (0.5) a 1.333 photo gets 400x300dp; a 9:16 note in 400x600dp (0.667) is height-bound
            // at 337.5x600dp.
            val fitsWidth = maxWidth / maxHeight < boxRatio
            val artWidth = if (fitsWidth) maxWidth else maxHeight * boxRatio
            val artHeight = if (fitsWidth) maxWidth / boxRatio else maxHeight
            // Pixel size of the artboard for PlacedText; it stays zero until the first layout.
            var canvasSize by remember { mutableStateOf(IntSize.Zero) }
            val artboard = Modifier
                .size(artWidth, artHeight)
                .background(if (photo == null) noteColor else Color.Black)
                .onSizeChanged { canvasSize = it }
                .pointerInput(tool) {
                    detectTapGestures { pos ->
                        if (tool == Tool.TEXT) {
                            // A new text is centred where the tap landed, stored as a fraction of
                            // the artboard, with white colour and the second text size.
                            editing = TextEdit(null, "", Color.White, TEXT_SIZES[1], norm(pos, size))
                        }
                    }
                }
                .pointerInput(tool, color, brushSize) {
                    // Keyed on tool, colour and brush, so onDragEnd commits with the values
                    // current at drag time. Outside DRAW the block ends at once, so the artboard
                    // has no drag detector.
                    if (tool != Tool.DRAW) return@pointerInput
                    detectDragGestures(
                        onDragStart = { current = listOf(norm(it, size)) },
                        onDrag = { change, _ ->
                            change.consume()
                            current = current + norm(change.position, size)
                        },
                        onDragEnd = {
                            val pts = current
                            if (pts.size >= 2) {
                                // Width is kept as a fraction of the artboard width, as renderEdit
                                // draws it.
                                strokes.add(Stroke(color, brushSize, pts))
                            }
                            current = emptyList()
                        },
                        onDragCancel = { current = emptyList() },
                    )
                }
            Box(modifier = artboard) {
                if (baseImage != null) {
                    // FillBounds does not distort, because the artboard was sized to the bitmap's
                    // own ratio.
                    Image(
                        bitmap = baseImage,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.FillBounds,
                    )
                }

                // committed draw strokes
                Canvas(modifier = Modifier.fillMaxSize()) {
                    // Needs at least one point; both callers pass two or more. Points are scaled
                    // back to this canvas's pixels, and round caps and joins smooth the polyline.
                    fun path(points: List<Offset>, wPx: Float, col: Color) {
                        val pth = Path().apply {
                            val first = denorm(points[0], size.width, size.height)
                            moveTo(first.x, first.y)
                            for (k in 1 until points.size) {
                                val p = denorm(points[k], size.width, size.height)
                                lineTo(p.x, p.y)
                            }
                        }
                        drawPath(pth, col, style = StrokeStyle(wPx, cap = StrokeCap.Round, join = StrokeJoin.Round))
                    }
                    // Stored widths are fractions of the width, so a width of 0.01 on a 1080px
                    // canvas strokes 10.8px.
                    for (s in strokes) path(s.points, s.width * size.width, s.color)
                    // The live preview uses the current colour and brush, matching what onDragEnd
                    // will commit.
                    if (current.size >= 2) path(current, brushSize * size.width, color)
                }

                // committed text (draggable in MOVE)
                for (item in texts) {
                    // onMove finds the item by id each time rather than holding an index, because
                    // the list changes under it.
                    PlacedText(
                        item, canvasSize, editable = tool == Tool.MOVE,
                        onMove = { delta ->
                            val idx = texts.indexOfFirst { it.id == item.id }
                            if (idx >= 0) texts[idx] = texts[idx].copy(pos = texts[idx].pos + delta)
                        },
                        onTap = { editing = TextEdit(item.id, item.text, item.color, item.size, item.pos) },
                    )
                }
            }
        }

        // top toolbar
        Row(
            modifier = Modifier.fillMaxWidth().safeDrawingPadding().padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ToolButton(false, "Back", onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
            }
            Box(Modifier.weight(1f))
            // Undo removes the latest stroke while any remain, and only then the last text item.
            if (strokes.isNotEmpty() || texts.isNotEmpty()) {
                TextButton(
                    onClick = { if (strokes.isNotEmpty()) strokes.removeAt(strokes.lastIndex) else texts.removeAt(texts.lastIndex) },
                    colors = ButtonDefaults.textButtonColors(containerColor = Color.White, contentColor = Hush.ink),
                ) {
                    Text("Undo")
                }
            }
            // Tapping the active tool again falls back to MOVE.
            ToolButton(tool == Tool.TEXT, "Add text", onClick = { tool = if (tool == Tool.TEXT) Tool.MOVE else Tool.TEXT }) {
                Text("Aa", color = if (tool == Tool.TEXT) Hush.yellow else Hush.ink, style = MaterialTheme.typography.titleMedium)
            }
            ToolButton(tool == Tool.DRAW, "Draw", onClick = { tool = if (tool == Tool.DRAW) Tool.MOVE else Tool.DRAW }) {
                Icon(Icons.Filled.Edit, null, tint = if (tool == Tool.DRAW) Hush.yellow else Hush.ink)
            }
        }

        // right draw-options rail
        if (tool == Tool.DRAW) {
            Column(
                modifier = Modifier.align(Alignment.CenterEnd).padding(end = 12.dp)
                    .background(Color(0x99000000), RoundedCornerShape(22.dp)).padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The colour applies only to strokes drawn from now on; committed strokes keep
                // their own colour.
                DRAW_COLORS.forEach { Swatch(it, color == it) { color = it } }
                BRUSH_SIZES.forEachIndexed { i, s ->
                    Box(
                        modifier = Modifier.size(30.dp)
                            .selectable(selected = brushSize == s, role = Role.RadioButton, onClick = { brushSize = s })
                            .semantics { contentDescription = "Brush size ${i + 1}" },
                        contentAlignment = Alignment.Center,
                    ) { Box(Modifier.size((6 + i * 6).dp).background(if (brushSize == s) Hush.yellow else Color.White, CircleShape)) }
                }
            }
        }

        // bottom bar
        Column(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().safeDrawingPadding()
                .padding(horizontal = 18.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (photo == null) {
                Row(Modifier.align(Alignment.CenterHorizontally), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    NOTE_COLORS.forEach { Swatch(it, noteColor == it) { noteColor = it } }
                }
            }
            // A photo can be saved with no marks, but a note needs at least one stroke or text
            // item.
            val canSave = !placeholder && (photo != null || strokes.isNotEmpty() || texts.isNotEmpty())
            PrimaryButton(
                text = "Next",
                onClick = {
                    saving = true
                    scope.launch {
                        // The render runs on Dispatchers.Default. When it returns, the loading
                        // state is cleared and the file's Uri goes to onDone.
                        val file = withContext(Dispatchers.Default) {
                            renderEditFile(strokes, texts, context, mutableStateOf(base), mutableStateOf(noteColor))
                        }
                        saving = false
                        onDone(Uri.fromFile(file))
                    }
                },
                enabled = canSave,
                loading = saving,
            )
        }

        // The overlay covers the whole screen while an edit is open.
        editing?.let { edit ->
            TextEditor(
                edit = edit,
                onDone = { finished ->
                    val idx = texts.indexOfFirst { it.id == finished.id }
                    when {
                        // Blank text deletes an existing item or drops a new one. An update keeps
                        // the item's position, since pos is not copied, and a new item takes
                        // nextId, which then advances.
                        finished.text.isBlank() -> if (idx >= 0) texts.removeAt(idx)
                        idx >= 0 -> texts[idx] = texts[idx].copy(text = finished.text, color = finished.color, size = finished.size)
                        else -> { texts.add(TextItem(nextId, finished.text, finished.color, finished.size, finished.pos)); nextId++ }
                    }
                    editing = null; tool = Tool.MOVE
                },
            )
        }
    }
}

/**
 * Places one text item centred on its normalized position over the artboard, with a font scaled to
 * the artboard width.
 */
@Composable
internal fun PlacedText(
    item: TextItem,
    canvas: IntSize,
    editable: Boolean,
    onMove: (Offset) -> Unit,
    onTap: () -> Unit,
) {
    // Nothing is shown until the artboard has been measured, so the font size and drag fractions
    // have a real width to use.
    if (canvas.width == 0) return
    val density = LocalDensity.current
    // The text's own size, used to centre it. In the first frame it is zero, so the text sits with
    // its top-left corner at the point until it is measured.
    var measured by remember { mutableStateOf(IntSize.Zero) }
    // The tap block below lives as long as the item's id, so it reads the latest onTap, which
    // carries the item's current text.
    val currentOnTap by rememberUpdatedState(onTap)
    // The font is a fraction of the canvas width in pixels, converted to sp. A 0.05 size on a
    // 1080px canvas gives 54px, so text scales with the artboard.
    val fontSize = with(density) { (item.size * canvas.width).toSp() }
    Text(
        text = item.text,
        modifier = Modifier
            .onSizeChanged { measured = it }
            .offset {
                // For pos (0.5, 0.25) on a 1000x2000 canvas with text measuring 200x80, the offset
                // is (400, 460).
                IntOffset(
                    (item.pos.x * canvas.width - measured.width / 2f).roundToInt(),
                    (item.pos.y * canvas.height - measured.height / 2f).roundToInt(),
                )
            }
            .then(
                if (editable) Modifier.pointerInput(item.id) {
                    // drag deltas are reported as fractions of the canvas
                    detectDragGestures { change, drag ->
                        change.consume()
                        // Pixel deltas become fractions, so a 54px drag on a 1080px canvas moves
                        // the item by 0.05. The block is keyed on id and outlives each move, which
                        // works because onMove only uses the id and the live list.
                        onMove(Offset(drag.x / canvas.width, drag.y / canvas.height))
                    }
                }.pointerInput(item.id) { detectTapGestures { currentOnTap() } }
                else Modifier
            ),
        style = textStyle(item.color).copy(fontSize = fontSize),
    )
}

/**
 * Edits local copies of text, colour and size, and hands them back only when Done is pressed.
 */
@Composable
private fun TextEditor(edit: TextEdit, onDone: (TextEdit) -> Unit) {
    var text by remember { mutableStateOf(edit.text) }
    var color by remember { mutableStateOf(edit.color) }
    var size by remember { mutableStateOf(edit.size) }
    val focus = remember { FocusRequester() }
    // Runs once on entry, so the field takes focus without a tap.
    LaunchedEffect(Unit) { focus.requestFocus() }
    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xB3000000)).imePadding().safeDrawingPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.align(Alignment.TopCenter).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                DRAW_COLORS.forEach { Swatch(it, color == it) { color = it } }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                TEXT_SIZES.forEachIndexed { i, s ->
                    Box(
                        modifier = Modifier.size(34.dp).background(if (size == s) Hush.yellow else Color.White, CircleShape)
                            .selectable(selected = size == s, role = Role.RadioButton, onClick = { size = s })
                            .semantics { contentDescription = "Text size ${i + 1}" },
                        contentAlignment = Alignment.Center,
                    ) { Text("A", color = Hush.ink, style = MaterialTheme.typography.labelLarge.copy(fontSize = (11 + i * 4).sp)) }
                }
            }
        }
        BasicTextField(
            value = text,
            onValueChange = { if (it.length <= 120) text = it },
            textStyle = textStyle(color).copy(fontSize = MaterialTheme.typography.headlineLarge.fontSize * (size / TEXT_SIZES[1])),
            cursorBrush = SolidColor(Hush.yellow),
            modifier = Modifier.align(Alignment.Center).widthIn(min = 40.dp).padding(24.dp).focusRequester(focus),
        )
        PrimaryButton(
            text = "Done",
            onClick = { onDone(edit.copy(text = text.trimEnd(), color = color, size = size)) },
            modifier = Modifier.align(Alignment.BottomCenter).padding(18.dp),
        )
    }
}

/**
 * Used by both PlacedText and the editor, so the preview matches the placed text. The line height
 * is in em, relative to each font size.
 */
private fun textStyle(color: Color): TextStyle = TextStyle(
    color = color,
    fontWeight = FontWeight.Bold,
    textAlign = TextAlign.Center,
    lineHeight = TEXT_LINE_HEIGHT.em,
    shadow = Shadow(Color(0x78000000), Offset(0f, 3f), 6f),
)

/**
 * A selected swatch gets a 3dp ring: ink for light colours (luminance above .4) and yellow for
 * darker ones, so the ring stays visible. Unselected swatches get a thin translucent white ring.
 */
@Composable
private fun Swatch(color: Color, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier.size(30.dp)
            .background(color, CircleShape)
            .border(
                if (selected) 3.dp else 1.5.dp,
                if (selected) (if (color.luminance() > .4f) Hush.ink else Hush.yellow) else Color(0x66FFFFFF),
                CircleShape,
            )
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick),
    )
}

/**
 * The label becomes the content description, since every icon passed in here has a null
 * description.
 */
@Composable
private fun ToolButton(selected: Boolean, label: String, onClick: () -> Unit, content: @Composable () -> Unit) {
    IconButton(
        onClick = onClick,
        colors = IconButtonDefaults.iconButtonColors(containerColor = if (selected) Hush.ink else Color.White, contentColor = if (selected) Hush.yellow else Hush.ink),
        modifier = Modifier.size(46.dp).semantics { contentDescription = label },
    ) { content() }
}

/**
 * Turns pixels into fractions of the size: (540, 480) on a 1080x1920 box gives (0.5, 0.25).
 */
private fun norm(p: Offset, size: IntSize) = Offset(p.x / size.width, p.y / size.height)

/**
 * The inverse of norm, scaling fractions by a pixel width and height.
 */
private fun denorm(p: Offset, w: Float, h: Float) = Offset(p.x * w, p.y * h)

/**
 * These extensions compile to the same JVM signatures as the private norm and denorm, so JvmName
 * gives them distinct names. Being internal, they expose the conversions to the rest of the
 * module.
 */
@JvmName("normOffset") internal fun Offset.norm(size: IntSize) = norm(this, size)
@JvmName("denormOffset") internal fun Offset.denorm(w: Float, h: Float) = denorm(this, w, h)
