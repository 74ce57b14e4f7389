/*
 * Shows a vault of saved snaps that starts locked, and keeps screenshots off while it is showing.
 * VaultScreen starts locked when Biometric.available returns true and asks for authentication once
 * on entry; the Unlock button asks again on each tap. Once unlocked, Grid collects store.items,
 * filters them by sender and groups them under month headers, and each Tile decodes its own
 * thumbnail. Tapping a tile sets the opened item, and ItemViewer is drawn over the grid, where it
 * decodes the image or writes the video to a cache file for playback and offers delete. Closing
 * the viewer clears opened, which shows the grid again.
 */
package com.lannovio.hush.ui.vault

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.view.WindowManager
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lannovio.hush.data.VaultItem
import com.lannovio.hush.data.VaultStore
import com.lannovio.hush.ui.components.PrimaryButton
import com.lannovio.hush.ui.security.Biometric
import com.lannovio.hush.ui.theme.Hush
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The vault. Biometric/credential unlock on entry, and screenshots blocked
 * for as long as the screen is showing.
 */
@Composable
fun VaultScreen(vault: VaultStore, onBack: () -> Unit) {
    val context = LocalContext.current
    // The check has no remember keys, so it runs once while this screen stays in composition; a
    // screen lock added later is only seen after the screen is composed again.
    val available = remember { Biometric.available(context) }
    // This state is held by remember, so it is lost when VaultScreen leaves composition and the
    // vault starts locked again on the next entry.
    var unlocked by remember { mutableStateOf(!available) } // no lock set → open freely
    // Null shows only the grid or lock screen; any item draws the full-screen viewer above them in
    // the Box below.
    var opened by remember { mutableStateOf<VaultItem?>(null) }

    NoScreenshots() // FLAG_SECURE for as long as the vault is showing

    // Keyed on Unit, so the prompt opens by itself only once, on entry; any later attempt comes
    // from the Unlock button in Locked.
    LaunchedEffect(Unit) {
        if (!unlocked) unlockVault(context) { unlocked = true }
    }

    // Children of a Box are drawn in order, so the viewer, added last, covers the grid; opened is
    // only set through Grid's onOpen, so the viewer never shows while locked.
    Box(modifier = Modifier.fillMaxSize().background(Hush.background), contentAlignment = Alignment.TopStart) {
        if (!unlocked) {
            Locked(onUnlock = { unlockVault(context) { unlocked = true } }, onBack = onBack)
        } else {
            Grid(vault, onBack, onOpen = { opened = it }, noScreenLock = !available)
        }
        opened?.let { item ->
            ItemViewer(item, vault, onBack = { opened = null })
        }
    }
}

/**
 * When the context is not a FragmentActivity, nothing is prompted and unlocked stays false. The
 * onUnlocked callback passed here is the only path that sets it.
 */
private fun unlockVault(context: Context, onUnlocked: () -> Unit) {
    val activity = context as? FragmentActivity ?: return
    Biometric.authenticate(activity, "Open your vault", onUnlocked)
}

@Composable
private fun Locked(onUnlock: () -> Unit, onBack: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Vault is locked", style = MaterialTheme.typography.headlineMedium)
        Text(
            "Use your fingerprint or phone PIN to open it.",
            color = Hush.muted, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center,
        )
        PrimaryButton("Unlock", onUnlock)
        TextButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null); Text("  Back") }
    }
}

@Composable
private fun Grid(
    store: VaultStore, onBack: () -> Unit, onOpen: (VaultItem) -> Unit, noScreenLock: Boolean,
) {
    val items by store.items.collectAsStateWithLifecycle()
    var filterSender by remember { mutableStateOf<String?>(null) }
    // Holds one pair per distinct senderId, in order of first appearance, and takes the name from
    // that first item. Items from A, B, A give two pairs: A's and then B's.
    val senders = remember(items) { items.distinctBy { it.senderId }.map { it.senderId to it.senderName } }
    // A sender whose last snap was deleted can't stay picked: the filter goes back to all senders.
    LaunchedEffect(senders) { if (senders.none { it.first == filterSender }) filterSender = null }
    // A null filter keeps every item; otherwise only the chosen sender's items stay.
    val visible = items.filter { filterSender == null || it.senderId == filterSender }
    // Each key is the month name and year, formatted for the default locale and upper-cased, so
    // the same month in two years gives two groups. groupBy keeps keys in first-appearance order,
    // so headers follow the order of items as collected and are not sorted here.
    val byMonth = remember(visible) {
        visible.groupBy { SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(Date(it.savedAt)).uppercase() }
    }

    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 18.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, colors = IconButtonDefaults.iconButtonColors(containerColor = Hush.raised)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
            Text("Vault", modifier = Modifier.padding(start = 12.dp).weight(1f), style = MaterialTheme.typography.headlineMedium)
            Text("Locks when you leave", color = Hush.muted, style = MaterialTheme.typography.bodySmall)
        }

        // Chips appear only with two or more senders; with one sender, any filter shows the same
        // items as All.
        if (senders.size > 1) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                item { Chip("All", filterSender == null) { filterSender = null } }
                // Each pair is split into id and name; the chip is marked selected when its id
                // matches the current filter.
                items(senders) { (id, name) -> Chip(name, filterSender == id) { filterSender = id } }
            }
        }

        // The empty text depends on all items, not on the filtered list, so it shows only when the
        // store holds nothing.
        if (items.isEmpty()) {
            Column(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Nothing saved yet", style = MaterialTheme.typography.titleLarge)
                Text(
                    "Tap \"To vault\" while viewing a snap to keep it here.",
                    color = Hush.muted, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center,
                )
            }
        } else {
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each month adds one full-width header item and then its tiles. Tiles are keyed
                // by id, so ids must be unique across the whole grid; headers have no key.
                byMonth.forEach { (month, list) ->
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Text(month, color = Hush.muted, style = MaterialTheme.typography.labelMedium)
                    }
                    items(list, key = { it.id }) { item -> Tile(item, store) { onOpen(item) } }
                }
            }
        }

        // The yellow note changes with noScreenLock, which is true when no lock was available and
        // the vault opened without a prompt.
        Text(
            if (noScreenLock) "Set a screen lock on your phone to lock the vault."
            else "Saved snaps are encrypted on this phone only. They never go back to the server.",
            modifier = Modifier.fillMaxWidth().background(Hush.softYellow, RoundedCornerShape(14.dp)).padding(14.dp),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
internal fun Tile(item: VaultItem, store: VaultStore, onClick: () -> Unit) {
    // Keyed on item.id, so decoding runs again only when the id changes. Videos return at once, so
    // their bitmap stays null and only the VIDEO label is drawn. A failed read or decode is caught
    // by runCatching and also leaves null, showing just the tile background.
    val bitmap by produceState<ImageBitmap?>(null, item.id) {
        if (item.isVideo) return@produceState
        value = runCatching {
            val bytes = store.read(item.id)
            withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size).asImageBitmap() }
        }.getOrNull()
    }
    Box(
        modifier = Modifier
            .aspectRatio(0.75f)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFFE4DDCB))
            .clickable(onClickLabel = "Open snap from ${item.senderName}", onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        bitmap?.let { b -> Image(b, null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        if (item.isVideo) {
            Text("VIDEO", modifier = Modifier.align(Alignment.Center), style = MaterialTheme.typography.labelMedium)
        }
        // Shows day and short month only; the year appears in the month header above.
        val date = SimpleDateFormat("d MMM", Locale.getDefault()).format(Date(item.savedAt))
        Text(
            date,
            modifier = Modifier.align(Alignment.BottomStart).padding(6.dp)
                .background(Color.White, RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 2.dp),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun ItemViewer(item: VaultItem, store: VaultStore, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var confirmDelete by remember { mutableStateOf(false) }

    // While the viewer is open, system back clears opened and returns to the grid instead of
    // leaving the vault.
    BackHandler(onBack = onBack)

    // This is the same decode as in Tile, so the image is read and decoded again for the viewer at
    // full size.
    val bitmap by produceState<ImageBitmap?>(null, item.id) {
        if (item.isVideo) return@produceState
        value = runCatching {
            val bytes = store.read(item.id)
            withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size).asImageBitmap() }
        }.getOrNull()
    }
    // The file name holds the item id, so each video has its own file. If the read or write fails,
    // the value stays null and the spinner below keeps showing.
    val videoFile by produceState<File?>(null, item.id) {
        if (!item.isVideo) return@produceState
        val f = runCatching {
            File(context.cacheDir, "vault_play_${item.id}.mp4").apply {
                writeBytes(store.read(item.id))
            }
        }.getOrNull() ?: return@produceState
        value = f
    }
    // Wipe the decrypted playback file when the viewer closes.
    DisposableEffect(item.id) {
        // The path is built again with the same pattern as in the write above, so the two names
        // must stay identical or the cache file is left behind.
        onDispose { if (item.isVideo) File(context.cacheDir, "vault_play_${item.id}.mp4").delete() }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        // The factory runs once, when videoFile is already non-null because of this check. The
        // path is not set again on later recompositions.
        if (item.isVideo && videoFile != null) {
            AndroidView(
                factory = { ctx ->
                    VideoView(ctx).apply {
                        setVideoPath(videoFile!!.absolutePath)
                        setOnPreparedListener { mp ->
                            mp.isLooping = true // replays until dismissed
                            start()
                        }
                    }
                },
                modifier = Modifier.fillMaxSize(),
                onRelease = { it.stopPlayback() },
            )
        } else if (bitmap != null) {
            Image(bitmap!!, "Saved snap from ${item.senderName}", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        } else {
            // Shown while either load is pending, and also when it failed.
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = Color.White)
        }

        Row(
            modifier = Modifier.fillMaxWidth().safeDrawingPadding().padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Column(
                modifier = Modifier.weight(1f).background(Color.White, RoundedCornerShape(14.dp)).padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(item.senderName, style = MaterialTheme.typography.titleMedium)
                Text(
                    "Saved ${SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(Date(item.savedAt))}",
                    color = Hush.muted, style = MaterialTheme.typography.bodySmall,
                )
            }
            IconButton(onClick = { confirmDelete = true }, colors = IconButtonDefaults.iconButtonColors(containerColor = Color.White)) {
                Icon(Icons.Filled.Delete, contentDescription = "Delete this snap")
            }
            IconButton(onClick = onBack, colors = IconButtonDefaults.iconButtonColors(containerColor = Color.White)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Close")
            }
        }

        // The caption is optional; when present it sits near the bottom edge, over the image or
        // video.
        item.caption?.let {
            Text(
                it,
                modifier = Modifier.align(Alignment.BottomCenter).safeDrawingPadding().padding(24.dp)
                    .background(Hush.yellow, RoundedCornerShape(12.dp)).padding(horizontal = 14.dp, vertical = 8.dp),
                style = MaterialTheme.typography.bodyLarge,
            )
        }

        // The dialog stays open while the delete runs.
        if (confirmDelete) {
            AlertDialog(
                onDismissRequest = { confirmDelete = false },
                confirmButton = {
                    TextButton(onClick = {
                        scope.launch {
                            // Runs in the viewer's coroutine scope. The viewer closes only after
                            // delete returns, so if it throws, onBack is not reached and the
                            // viewer stays open.
                            store.delete(item.id)
                            onBack()
                        }
                    }) { Text("Delete") }
                },
                dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } },
                title = { Text("Delete this snap?") },
                text = { Text("It is removed from this phone for good. The person who sent it is not told.") },
                containerColor = Hush.background,
            )
        }
    }
}

@Composable
internal fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
    // Uses selectable with the RadioButton role, so accessibility services report the chips as a
    // single-choice set.
    Text(
        text = label,
        modifier = Modifier.background(if (selected) Hush.ink else Hush.raised, RoundedCornerShape(18.dp))
            .selectable(selected = selected, onClick = onClick, role = Role.RadioButton)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        color = if (selected) Color.White else Hush.ink,
        style = MaterialTheme.typography.labelLarge,
    )
}

/** Block screenshots for the screen's life; lift the block when it leaves. */
@Composable
private fun NoScreenshots() {
    // With no Activity behind the context, the flag is never set.
    val activity = LocalContext.current as? Activity ?: return
    DisposableEffect(Unit) {
        // Added when the effect starts and cleared on dispose, so the flag covers exactly the time
        // VaultScreen is composed. The flag is also cleared if it was set before this screen
        // opened.
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        onDispose { activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
    }
}
