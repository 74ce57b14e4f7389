/*
 * Shows one received snap full-screen, looking it up in the inbox store by id and closing at once
 * if it is missing. Photos are decoded on an IO thread into Compose state, while videos play from
 * their local file through a wrapped VideoView. Vanish photos with a view time count down only
 * after the bitmap arrives, and the header badge reads the same counter. Separate disposable
 * effects block screenshots while the viewer is shown and hand cleanup to helpers when it leaves
 * the composition. The bottom action area lets stay snaps be pinned to the widget, saved to the
 * vault or replied to.
 */
package com.lannovio.hush.ui.viewer

import android.app.Activity
import android.view.WindowManager
import android.widget.VideoView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.lannovio.hush.data.InboxRepository
import com.lannovio.hush.data.LocalSnap
import com.lannovio.hush.data.VaultStore
import com.lannovio.hush.ui.components.Avatar
import com.lannovio.hush.ui.components.PrimaryButton
import com.lannovio.hush.ui.theme.Hush
import com.lannovio.hush.ui.theme.parseHex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Renders one received snap: a header, the photo or video, an optional caption,
 * then the widget toggle and the vault / reply buttons.
 *
 * - Vanish photos with a view time show a countdown in the header and close when
 *   it runs out; vanish snaps never show a widget toggle.
 * - Screenshots are blocked while the viewer is shown.
 */
@Composable
fun ViewerScreen(
    snapId: String,
    inbox: InboxRepository,
    vault: VaultStore,
    onClose: () -> Unit,
    onReply: () -> Unit,
) {
    // The lookup is remembered per snapId, so it repeats only when a different id is passed, not
    // on every recomposition.
    val snap = remember(snapId) { inbox.store.get(snapId) }
    if (snap == null) {
        // onClose is called from an effect after composition rather than during it; returning
        // early draws nothing for the missing snap.
        LaunchedEffect(Unit) { onClose() }
        return
    }
    val scope = rememberCoroutineScope()

    // Decode the payload once off the main thread; null until loaded (and for videos).
    val photo by produceState<ImageBitmap?>(initialValue = null, snap.id) {
        // Videos skip decoding, so photo stays null for them, and the video branch below does not
        // read it.
        if (snap.isVideo) return@produceState
        value = withContext(Dispatchers.IO) { loadPhotoBitmap(inbox, snap) }
    }

    NoScreenshots()

    // Missing view time falls back to 0; with viewSeconds = 5 the badge reads 5, 4, 3, 2, 1, 0 and
    // the viewer closes about five seconds after the photo appears.
    var secondsLeft by remember { mutableIntStateOf(snap.viewSeconds ?: 0) }

    // Runs when the viewer leaves the composition.
    DisposableEffect(snap.id) {
        // The helper's result serves as this effect's dispose handler, and keying on snap.id also
        // runs it if the shown snap changes.
        MarkViewedOnDispose(scope, inbox, snap)
    }

    // Vanish countdown: tick down once the image is on screen, then close when
    // time's up.
    if (snap.isVanish && snap.viewSeconds != null && !snap.isVideo) {
        // Keyed on whether the photo is loaded: the first run sees false and exits, and the effect
        // restarts once the bitmap arrives, so the countdown never starts while the spinner is
        // showing.
        LaunchedEffect(photo != null) {
            if (photo == null) return@LaunchedEffect
            while (secondsLeft > 0) {
                delay(1000)
                secondsLeft -= 1
            }
            onClose()
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xFFCFC6B0))
    ) {
        if (snap.isVideo) {
            // Plays the local video full-screen; a vanish video closes on its own
            // when it ends.
            val localVideoPath = inbox.store.photoFile(snap).absolutePath
            // Stay videos loop without end, while vanish videos play once and call onClose on
            // completion.
            VideoPlayer(path = localVideoPath, loop = !snap.isVanish, onEnded = onClose)
        } else if (photo != null) {
            // The delegated photo property cannot be smart-cast after the null check, so it is
            // read with !! here.
            Image(
                bitmap = photo!!,
                contentDescription = "Snap from ${snap.senderName}",
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            CircularProgressIndicator(Modifier.align(Alignment.Center), color = Hush.ink)
        }

        Column(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(14.dp),
        ) {
            // Passing secondsLeft makes the header recompose on every countdown tick.
            Header(snap, secondsLeft, onClose)

            // The weighted box takes all leftover height, pushing the actions to the bottom and
            // setting the caption just above them.
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.BottomCenter,
            ) {
                snap.caption?.let {
                    Text(
                        text = it,
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier
                            .padding(bottom = 24.dp)
                            .background(Hush.yellow, RoundedCornerShape(12.dp))
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                    )
                }
            }

            Actions(snap, inbox, vault, onReply)
        }
    }
}

@Composable
private fun Header(snap: LocalSnap, secondsLeft: Int, onClose: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(18.dp))
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Only the first character of the sender name is used, uppercased, so "sam" becomes "S".
        Avatar(snap.senderName.take(1).uppercase(), parseHex(snap.senderColor), size = 40.dp)
        Column(Modifier.weight(1f)) {
            Text(snap.senderName, style = MaterialTheme.typography.titleMedium)
            Text(
                if (snap.isVanish) "Vanish snap · gone after this view" else "Stay snap",
                style = MaterialTheme.typography.bodySmall, color = Hush.muted,
            )
        }
        // Same condition as the countdown effect, so the badge appears only for snaps whose timer
        // actually runs.
        if (snap.isVanish && snap.viewSeconds != null && !snap.isVideo) {
            Box(
                Modifier
                    .size(40.dp)
                    .background(Hush.yellow, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(secondsLeft.toString(), style = MaterialTheme.typography.titleMedium)
            }
        }
        IconButton(
            onClick = onClose,
            colors = IconButtonDefaults.iconButtonColors(containerColor = Hush.raised),
        ) { ViewerCloseIcon() }
    }
}

@Composable
private fun Actions(
    snap: LocalSnap,
    inbox: InboxRepository,
    vault: VaultStore,
    onReply: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Local copy of the widget flag, flipped at once on tap while the storage update runs in a
    // coroutine.
    var onWidget by remember { mutableStateOf(snap.onWidget) }
    // The state object itself goes to saveSnapToVault, so it can write the same value that saved
    // reads to change the label and disable the button.
    val savedState = remember { mutableStateOf(vault.contains(snap.id)) }
    var saved by savedState

    // A vanish snap that may not be saved has no widget toggle and no action row.
    if (snap.isVanish && !snap.allowSave) return

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // A vanish snap that reaches this point allows saving, so it gets only the vault button,
        // with no widget row and no reply.
        if (!snap.isVanish) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(16.dp))
                    .toggleable(
                        value = onWidget,
                        role = Role.Switch,
                        onValueChange = { checked ->
                            onWidget = checked
                            scope.launch { setSnapOnWidget(inbox, snap, checked) }
                        },
                    )
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    if (onWidget) "On your widget until ${snap.senderName} sends a new snap" else "Hidden from your widget",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f),
                )
                // With onCheckedChange null the switch only displays the value, and the toggleable
                // row handles every tap as one switch-role target.
                Switch(
                    checked = onWidget,
                    onCheckedChange = null,
                    colors = SwitchDefaults.colors(
                        checkedTrackColor = Hush.yellow,
                        checkedThumbColor = Hush.ink,
                    ),
                )
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            PrimaryButton(
                text = if (saved) "Saved to vault" else "To vault",
                onClick = { scope.launch { saveSnapToVault(vault, snap, inbox, savedState) } },
                modifier = Modifier.weight(1f),
                enabled = !saved,
            )
            if (!snap.isVanish) {
                PrimaryButton("Reply", onReply, modifier = Modifier.weight(1f))
            }
        }

    }
}

/**
 * Full-screen video playback using the framework [VideoView]. Starts on prepare,
 * fills the screen, loops when not vanish. No controls — it auto-plays and
 * dismisses with the viewer.
 */
@Composable
private fun VideoPlayer(path: String, loop: Boolean, onEnded: () -> Unit) {
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx ->
            VideoView(ctx).apply {
                setVideoPath(path)
                // Looping is set on the MediaPlayer before playback starts, and playback begins
                // only once the file is prepared.
                setOnPreparedListener { mp ->
                    mp.isLooping = loop
                    start()
                }
                // The loop check keeps a looping video from ever closing the viewer through this
                // listener.
                setOnCompletionListener {
                    if (!loop) onEnded()
                }
                // Any playback error closes the viewer, and returning true marks the error as
                // handled so VideoView does not show its own error dialog.
                setOnErrorListener { _, _, _ ->
                    onEnded()
                    true
                }
            }
        },
        onRelease = { view ->
            // Stop playback when the view is released so it doesn't keep playing
            // in the background.
            view.stopPlayback()
        },
    )
}

/** Best-effort: set FLAG_SECURE on the host window so screenshots show black. */
@Composable
private fun NoScreenshots() {
    val context = LocalContext.current
    // When the context is not an Activity there is no window to flag, so nothing is set and no
    // effect is registered.
    val activity = context as? Activity ?: return
    DisposableEffect(Unit) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // The helper's result is the dispose handler, run when the viewer leaves the composition.
        ClearSecureFlagOnDispose(activity)
    }
}
