/*
 * Runs the camera screen for a snap draft: without camera permission it shows an explanation, a
 * request button and a gallery picker, and with permission it runs the live camera in HushCamera.
 * HushCamera keeps one LifecycleCameraController for photo, video and analysis. An OverlayEffect
 * on its own thread draws the chosen filter onto the preview and video frames, using faces from an
 * ML Kit detector that reach it through atomic references. Tapping the shutter saves a still, and
 * holding it records up to MAX_RECORD_SECONDS of video. Every result, whether captured or picked,
 * is written into the draft's uri and isVideo before onCaptured is called.
 */
package com.lannovio.hush.ui.camera

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraEffect
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.effects.OverlayEffect
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recording
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.CameraController
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.camera.view.video.AudioConfig
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.lannovio.hush.R
import com.lannovio.hush.data.SnapMode
import com.lannovio.hush.ui.camera.filters.Filter
import com.lannovio.hush.ui.camera.filters.FilterRenderer
import com.lannovio.hush.ui.camera.filters.toGeom
import com.lannovio.hush.ui.components.PrimaryButton
import com.lannovio.hush.ui.theme.Hush
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.delay

/** Longest a video snap can be. */
const val MAX_RECORD_SECONDS = 10

/**
 * The camera.
 *
 * Until the camera is allowed, this shows an explanation, a button to ask for it
 * and the gallery as a way in without it.
 */
@Composable
fun CameraScreen(
    draft: SnapDraft,
    onClose: () -> Unit,
    onCaptured: () -> Unit,
    onNote: () -> Unit,
) {
    val context = LocalContext.current
    // Checked once, on first composition; after that only the permission request's result below
    // changes it, which recomposes this screen into the camera.
    var permitted by remember { mutableStateOf(granted(context, Manifest.permission.CAMERA)) }
    // The contract hands back a single Boolean, true when the user granted the camera.
    val askCamera = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { permitted = it }

    /*
     * The gallery — works whether or not the camera is allowed, and is the whole
     * point when it isn't.
     */
    val pickMedia = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { picked: Uri? ->
        picked?.let {
            // A null pick means the picker was cancelled, so the draft stays untouched and
            // onCaptured is not called.
            draft.uri = it
            // Decided by the MIME type: "video/mp4" gives true, "image/jpeg" gives false, and a
            // null type from the resolver counts as a photo.
            draft.isVideo = context.contentResolver.getType(it)?.startsWith("video/") == true
            // Called only after both draft fields are set, so whatever runs next reads a complete
            // draft.
            onCaptured()
        }
    }
    // Shared by the no-permission page and the camera's gallery button; ImageAndVideo lets either
    // kind be chosen.
    val pickFromGallery =
        { pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) }

    // A dark backdrop, so nothing pale flashes before the viewfinder is up.
    Box(Modifier.fillMaxSize().background(Color(0xFF3A3830)), Alignment.TopStart) {
        // Flips to the camera as soon as the request callback sets permitted to true.
        if (!permitted) {
            // The camera isn't allowed: explain, ask, or offer the gallery.
            Column(
                modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(28.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "Hush needs your camera to take snaps.",
                    style = MaterialTheme.typography.titleLarge,
                    color = Color.White,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = "Photos only go to the friends you pick.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = Color(0xFFEDEAE1),
                )
                PrimaryButton(
                    text = "Allow camera",
                    onClick = { askCamera.launch(Manifest.permission.CAMERA) },
                )
                PrimaryButton(
                    text = "Pick from gallery instead",
                    onClick = pickFromGallery,
                    dark = true,
                )
                // A way back out without allowing the camera.
                IconButton(onClick = onClose) { CloseIcon() }
            }
        } else {
            // The camera reports the file and whether it is a video, and this callback stores both
            // in the draft the same way the gallery path does.
            HushCamera(
                draft = draft,
                onCaptured = { uri, video ->
                    draft.uri = uri
                    draft.isVideo = video
                    onCaptured()
                },
                onPick = pickFromGallery,
                onClose = onClose,
                onNote = onNote,
            )
        }
    }
}

/**
 * The live camera: all controls share the remembered state below, the controller is bound for as
 * long as this stays composed, and every capture result goes out through onCaptured.
 */
@Composable
private fun HushCamera(
    draft: SnapDraft,
    onCaptured: (Uri, Boolean) -> Unit,
    onPick: () -> Unit,
    onClose: () -> Unit,
    onNote: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Capture callbacks, recording events and the face analyzer all run on this executor, so the
    // state writes inside them happen on the main thread.
    val mainExecutor = remember { ContextCompat.getMainExecutor(context) }

    // The filter applies to the still and to the preview alike — the photo you get
    // is the photo you were promised.
    var filter by remember { mutableStateOf(Filter.NONE) }
    // Flips off if the overlay can't be set up on this phone, and never comes back
    // on: the camera then runs filterless rather than not at all.
    var filtersAvailable by remember { mutableStateOf(true) }
    // False means the back camera, which is the controller's default selector; it also picks the
    // mirroring for stills.
    var useFront by remember { mutableStateOf(false) }
    // Mirrors the controller's imageCaptureFlashMode, so it affects stills only.
    var flash by remember { mutableStateOf(false) }
    // True while a still is being saved, which blocks a second photo and the start of a recording.
    var busy by remember { mutableStateOf(false) }
    // Non-null while a video is recording; it switches the controls, restarts the meter and blocks
    // photos.
    var recording by remember { mutableStateOf<Recording?>(null) }
    var recordedSeconds by remember { mutableIntStateOf(0) }
    // Set by any failed photo or recording and shown above the controls.
    var failure by remember { mutableStateOf<String?>(null) }
    /** The on-screen preview, kept so a filtered still can be read from it. */
    var viewfinder by remember { mutableStateOf<PreviewView?>(null) }

    // The result is ignored because recording reads the permission again each time it starts.
    val askAudio = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { /* a video without sound is still a snap */ }

    /*
     * Faces and the chosen filter are read on the overlay thread, so they're
     * handed over through atomic references.
     */
    val faces = remember { AtomicReference<List<Face>>(emptyList()) }
    // Starts at NONE to match filter's initial value.
    val filterRef = remember { AtomicReference(Filter.NONE) }
    // Runs on every recomposition, so the overlay thread sees a new choice on the next frame it
    // draws.
    filterRef.set(filter)

    // Remembered, so recomposition keeps the same controller; it is bound and unbound in the
    // DisposableEffect below.
    val controller = remember {
        LifecycleCameraController(context).apply {
            // Photo and video are both enabled, so a tap and a hold use the same camera without
            // rebinding; analysis feeds the face filters' detector.
            setEnabledUseCases(
                CameraController.IMAGE_CAPTURE or CameraController.VIDEO_CAPTURE or CameraController.IMAGE_ANALYSIS,
            )
            // Asks for SD; if the camera lacks SD, the fallback takes the nearest higher quality,
            // or else a lower one.
            setVideoCaptureQualitySelector(
                QualitySelector.from(
                    Quality.SD,
                    FallbackStrategy.higherQualityOrLowerThan(Quality.SD),
                ),
            )
        }
    }

    val detector = remember {
        // Fast mode with all landmarks; setMinFaceSize(0.15f) skips faces whose head is narrower
        // than 15% of the image width.
        FaceDetection.getClient(
            FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                .setMinFaceSize(0.15f)
                .build(),
        )
    }

    // The overlay draws on its own thread.
    val overlayThread = remember { HandlerThread("hush-overlay").apply { start() } }
    // Targets preview and video only, not image capture, which is why a filtered still is read
    // back from the preview instead of coming from ImageCapture.
    val effect = remember {
        OverlayEffect(
            /* targets = */ CameraEffect.PREVIEW or CameraEffect.VIDEO_CAPTURE,
            /* queueDepth = */ 0,
            /* handler = */ Handler(overlayThread.looper),
            /* errorListener = */ { throwable: Throwable ->
                Log.w("HushCamera", "Filters unavailable on this phone", throwable)
                // This hides the filter picker and, through the LaunchedEffect keyed on it, stops
                // face detection; nothing sets it back to true.
                filtersAvailable = false
            },
        ).also { overlay ->
            overlay.setOnDrawListener { frame ->
                // Each frame starts from a fully transparent overlay.
                frame.overlayCanvas.drawColor(android.graphics.Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                // Maps sensor coordinates into the output buffer, so the renderer can draw in
                // sensor space.
                frame.overlayCanvas.setMatrix(frame.sensorToBufferTransform)
                // Faces whose toGeom gives null are dropped; both references are read fresh on
                // each frame on the overlay thread.
                FilterRenderer.draw(frame.overlayCanvas, faces.get().mapNotNull { it.toGeom() }, filterRef.get())
                // Returning true tells the effect to output the frame with the overlay drawn on
                // it.
                true
            }
        }
    }

    // Keyed on the lifecycle owner, so a new owner unbinds the old camera and binds again.
    DisposableEffect(lifecycleOwner) {
        controller.bindToLifecycle(lifecycleOwner)
        // If the effect can't be attached, the camera runs filterless.
        runCatching { controller.setEffects(setOf(effect)) }
            .onFailure { filtersAvailable = false }
        // Nothing here is used again after dispose. The camera stops first, so no frame reaches the
        // detector, effect or overlay thread once they are closed; quitSafely lets any draw already
        // due on the overlay thread finish before the thread stops.
        onDispose {
            // Closing an active recording first ends its file before the camera is unbound.
            recording?.close()
            controller.unbind()
            detector.close()
            effect.close()
            overlayThread.quitSafely()
        }
    }

    // Face detection runs only while a filter that needs faces can draw.
    LaunchedEffect(filter, filtersAvailable) {
        // Clears first so the previous analyzer is detached before any new one, even when
        // switching between two face filters.
        controller.clearImageAnalysisAnalyzer()
        // For example, a filter without needsFaces, or filters switched off, leaves no analyzer
        // running.
        if (filter.needsFaces && filtersAvailable) {
            controller.setImageAnalysisAnalyzer(
                mainExecutor,
                FaceAnalyzer(detector) { faces.set(it) },
            )
        } else {
            // Clears the last faces so the overlay draws none that are out of date.
            faces.set(emptyList())
        }
    }

    // The meter.
    LaunchedEffect(recording) {
        // Runs again each time recording changes, so both a new recording and a finished one start
        // the count at 0.
        recordedSeconds = 0
        // The count stops at MAX_RECORD_SECONDS: after ten one-second ticks it reaches 10, and the
        // badge shows 0s.
        while (recording != null && recordedSeconds < MAX_RECORD_SECONDS) {
            delay(1_000L)
            recordedSeconds++
        }
    }

    // Does nothing while busy or recording; otherwise it saves a JPEG to the cache and reports it
    // with video = false.
    fun takePhoto() {
        if (!busy && recording == null) {
            busy = true
            // A millisecond timestamp keeps file names apart between captures.
            val file = File(context.cacheDir, "capture_${System.currentTimeMillis()}.jpg")

            // With a filter on, the still is read from the preview, which already
            // shows the filter.
            if (filter != Filter.NONE && filtersAvailable) {
                // The bitmap is what the view shows, cropped by FILL_CENTER and already mirrored
                // and filtered; it is null if the preview has nothing to show yet.
                val bitmap = viewfinder?.bitmap
                // This path finishes synchronously on the main thread, so busy is cleared at once.
                busy = false
                if (bitmap == null) {
                    failure = "Couldn't take the photo. Try again."
                    return
                }
                // use closes the stream before the Uri is handed on, and 92 is the JPEG quality.
                FileOutputStream(file).use { out ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out)
                }
                onCaptured(Uri.fromFile(file), false)
                return
            }

            // Mirrors front-camera stills so they match the mirrored preview; back-camera stills
            // are left as they are.
            val options = ImageCapture.Metadata().run {
                isReversedHorizontal = useFront
                ImageCapture.OutputFileOptions.Builder(file).setMetadata(this).build()
            }
            // The still is written directly to file, and exactly one of the two callbacks below
            // clears busy.
            controller.takePicture(
                options,
                mainExecutor,
                object : ImageCapture.OnImageSavedCallback {
                    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                        busy = false
                        onCaptured(Uri.fromFile(file), false)
                    }

                    override fun onError(exception: ImageCaptureException) {
                        busy = false
                        failure = "Couldn't take the photo. Try again."
                    }
                },
            )
        }
    }

    // Starts a video only when idle; stopping happens through the shutter's release, and the
    // result arrives in the Finalize event.
    fun startRecording() {
        if (!busy && recording == null) {
            // Permission is read at the start of each recording, so a grant takes effect from the
            // next one.
            val withAudio = granted(context, Manifest.permission.RECORD_AUDIO)
            if (!withAudio) {
                // This recording still goes ahead now without audio, because withAudio was already
                // computed as false.
                askAudio.launch(Manifest.permission.RECORD_AUDIO)
            }
            val file = File(context.cacheDir, "video_${System.currentTimeMillis()}.mp4")
            // The file's limit matches the meter, so recording ends on its own at the same second
            // the badge reaches 0s.
            val options = FileOutputOptions.Builder(file)
                .setDurationLimitMillis(MAX_RECORD_SECONDS * 1_000L)
                .build()

            // The listener gets a Finalize event once, when the recording ends.
            recording = controller.startRecording(
                options,
                AudioConfig.create(withAudio),
                mainExecutor,
            ) { event ->
                if (event is VideoRecordEvent.Finalize) {
                    // Clearing it brings back the idle controls and resets the meter before the
                    // outcome is handled.
                    recording = null
                    // Hitting the duration limit still leaves a playable file.
                    val usable = !event.hasError() ||
                        event.error == VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED
                    if (!usable || file.length() <= 0) {
                        failure = "Couldn't record. Try again."
                    } else {
                        onCaptured(Uri.fromFile(file), true)
                    }
                }
            }
        }
    }

    // The factory runs once, so the view and its controller link are created a single time.
    AndroidView(
        factory = { ctx ->
            PreviewView(ctx).apply {
                // Attaching the controller makes this view the preview output.
                this.controller = controller
                scaleType = PreviewView.ScaleType.FILL_CENTER
                // TextureView-backed, so the preview can be read back as a bitmap
                // for filtered stills.
                implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                // Kept for takePhoto's filtered stills.
                viewfinder = this
            }
        },
        modifier = Modifier.fillMaxSize(),
    )

    // Controls; the top ones give way to the meter while recording.
    Box(Modifier.fillMaxSize().safeDrawingPadding().padding(18.dp)) {
        // Close, flash and note are hidden while recording, so only the meter shows.
        if (recording == null) {
            RoundIcon(onClose, "Close camera", Modifier.align(Alignment.TopStart)) { CloseIcon() }
            Column(
                modifier = Modifier.align(Alignment.TopEnd),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Each tap toggles both the local flag and the controller's flash mode, keeping
                // the icon and the camera in step.
                RoundIcon(
                    onClick = {
                        flash = !flash
                        controller.imageCaptureFlashMode =
                            if (flash) ImageCapture.FLASH_MODE_ON else ImageCapture.FLASH_MODE_OFF
                    },
                    contentDescription = if (flash) "Flash on" else "Flash off",
                ) {
                    Icon(
                        painter = painterResource(if (flash) R.drawable.ic_flash else R.drawable.ic_flash_off),
                        contentDescription = null,
                        tint = Hush.ink,
                    )
                }
                // Opens notes through the screen's own callback without capturing anything.
                RoundIcon(onNote, "Write or draw a note") { NoteIcon() }
            }
        } else {
            // Seconds left in the recording.
            val remaining = MAX_RECORD_SECONDS - recordedSeconds
            Text(
                text = "● ${remaining}s",
                style = MaterialTheme.typography.titleMedium,
                color = Color.White,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .background(Hush.error, RoundedCornerShape(14.dp))
                    .padding(horizontal = 14.dp, vertical = 6.dp),
            )
        }

        Column(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Shown until another failure replaces it.
            failure?.let {
                Text(
                    text = it,
                    color = Color.White,
                    modifier = Modifier.background(Hush.error, RoundedCornerShape(10.dp)).padding(10.dp),
                )
            }

            // The filter picker and mode toggle are hidden during a recording.
            if (recording == null) {
                // Hidden when no filter can render.
                if (filtersAvailable) {
                    FilterPicker(selected = filter, onSelect = { filter = it })
                }
                // Writes the chosen mode straight into the shared draft.
                ModeToggle(mode = draft.mode, onChange = { draft.mode = it })
            }

            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 22.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RoundIcon(onPick, "Pick a photo or video from gallery") { PickIcon() }
                // A tap takes a photo, holding starts a video, and lifting the finger stops it;
                // the Finalize event then delivers the file.
                Shutter(
                    isRecording = recording != null,
                    isBusy = busy,
                    onTap = ::takePhoto,
                    onHoldStart = ::startRecording,
                    onHoldEnd = { recording?.stop() },
                )
                // Changing the selector switches cameras, and useFront also drives the mirroring
                // of stills.
                RoundIcon(
                    onClick = {
                        useFront = !useFront
                        controller.cameraSelector =
                            if (useFront) CameraSelector.DEFAULT_FRONT_CAMERA
                            else CameraSelector.DEFAULT_BACK_CAMERA
                    },
                    contentDescription = "Flip camera",
                ) { FlipIcon() }
            }

            // Hint text that follows the recording state.
            Text(
                text = if (recording != null) "Release to stop" else "Tap for photo · hold for video",
                style = MaterialTheme.typography.bodySmall,
                color = Color(0xFFEDEAE1),
            )
        }
    }
}

/**
 * The shutter: tap for a photo, hold for a video.
 */
@Composable
private fun Shutter(
    isRecording: Boolean,
    isBusy: Boolean,
    onTap: () -> Unit,
    onHoldStart: () -> Unit,
    onHoldEnd: () -> Unit,
) {
    // An 84dp ring whose border turns to the error colour while recording.
    Box(
        modifier = Modifier
            .size(84.dp)
            .border(5.dp, if (isRecording) Hush.error else Color.White, CircleShape)
            .pointerInput(Unit) {
                // onPress runs for taps too; after a tap, onHoldEnd is called with no recording
                // active, so its stop call does nothing.
                detectTapGestures(
                    onTap = { onTap() },
                    onLongPress = { onHoldStart() },
                    onPress = {
                        // Stop recording when the finger lifts.
                        val released = tryAwaitRelease()
                        if (released) onHoldEnd()
                    },
                )
            }
            // The gesture can't be performed by accessibility services, so the
            // photo action is also exposed as a plain click.
            .semantics {
                // Screen readers read this one label for the whole control.
                contentDescription = "Shutter. Tap for photo, hold for video"
                // Returning true reports the action as handled.
                onClick(label = "Take photo") {
                    onTap()
                    true
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // The inner mark is a 34dp rounded square while recording; otherwise a 62dp circle, raised
        // while busy and yellow when ready.
        Box(
            Modifier
                .size(if (isRecording) 34.dp else 62.dp)
                .background(
                    if (isRecording) Hush.error else if (isBusy) Hush.raised else Hush.yellow,
                    if (isRecording) RoundedCornerShape(8.dp) else CircleShape,
                ),
        )
    }
}

/**
 * A horizontal row with one item for each Filter entry, built from that entry's index together
 * with the current selection and the select callback.
 */
@Composable
private fun FilterPicker(selected: Filter, onSelect: (Filter) -> Unit) {
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        val filters = Filter.entries
        // The item count and index come from Filter.entries, so item i belongs to entry i.
        items(filters.size, contentType = FilterContentTypeLookup(FilterNullContentType, filters)) { i ->
            FilterItemContent(filters, selected, onSelect).invoke(this, i)
        }
    }
}

/**
 * Vanish or stay — the two things a snap can be, read off one control.
 */
@Composable
fun ModeToggle(mode: SnapMode, onChange: (SnapMode) -> Unit) {
    // Two pill segments, with the chosen one filled yellow.
    Row(
        modifier = Modifier.background(Color.White, RoundedCornerShape(22.dp)).padding(4.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The fixed order puts Vanish on the left and Stay on the right.
        listOf(SnapMode.VANISH to "Vanish", SnapMode.STAY to "Stay").forEach { (value, caption) ->
            val chosen = mode == value
            // Each segment is selectable with the RadioButton role, so assistive tools treat the
            // pair as a single choice.
            Box(
                modifier = Modifier
                    .height(36.dp)
                    .background(
                        if (chosen) Hush.yellow else Color.White,
                        RoundedCornerShape(18.dp),
                    )
                    .selectable(selected = chosen, role = Role.RadioButton) { onChange(value) }
                    .padding(horizontal = 18.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = caption,
                    style = MaterialTheme.typography.labelLarge,
                    color = Hush.ink,
                )
            }
        }
    }
}

/**
 * A 46dp white icon button; its description is set through semantics, while the icon passed in
 * supplies none of its own.
 */
@Composable
private fun RoundIcon(
    onClick: () -> Unit,
    contentDescription: String,
    modifier: Modifier = Modifier,
    icon: @Composable () -> Unit,
) {
    IconButton(
        onClick = onClick,
        modifier = modifier.size(46.dp).semantics { this.contentDescription = contentDescription },
        colors = IconButtonDefaults.iconButtonColors(
            containerColor = Color.White,
        ),
    ) { icon() }
}

/** Whether [permission] is currently granted. */
private fun granted(context: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) ==
        android.content.pm.PackageManager.PERMISSION_GRANTED
