/*
 * Renders the screen for sending a captured snap: a fixed preview header on top and a scrolling
 * sheet of options below it, all drawn from SendViewModel's state flow. Each control reads one
 * field of that state and reports changes through a view-model setter, so the screen holds no
 * state of its own except the scroll position. When state.sent becomes true, a launched effect
 * builds a confirmation line from the friend list and passes it to onSent. Section, Chip and
 * ModeCard are private helpers that give the labelled groups, pill toggles and mode cards a shared
 * look.
 */
package com.lannovio.hush.ui.send

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.lannovio.hush.data.FriendEntry
import com.lannovio.hush.data.SnapMode
import com.lannovio.hush.data.VIEW_TIMES
import com.lannovio.hush.ui.components.HushTextField
import com.lannovio.hush.ui.components.PrimaryButton
import com.lannovio.hush.ui.theme.Hush

/** Preview, recipients, mode, views, caption — then send. */
@Composable
fun SendScreen(
    vm: SendViewModel,
    friends: List<FriendEntry>,
    onBack: () -> Unit,
    onSent: (String) -> Unit,
) {
    // Collects only while the lifecycle is at least STARTED, and recomposes the whole screen on
    // each new state value.
    val state by vm.state.collectAsStateWithLifecycle()

    // Keyed on state.sent, the effect restarts only when that flag changes, not on every
    // recomposition, so onSent runs once for each change from false to true; a change back to
    // false restarts the effect but does nothing.
    LaunchedEffect(state.sent) {
        if (state.sent) {
            // Names follow the order of friends, not the order of selection, and recipient ids
            // with no matching friend are dropped; e.g. recipients {b, a} with friends [a "Ana", b
            // "Bo"] gives "Sent to Ana, Bo", while no matches at all gives "Sent to ".
            val names = friends
                .filter { state.recipients.contains(it.friendId) }
                .map { it.displayName }
            onSent("Sent to " + names.joinToString())
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Color(0xFF3A3830)),
    ) {
        Box(Modifier.fillMaxWidth().height(280.dp)) {
            val preview = state.preview
            // Priority is preview, then prepare error, then spinner, so a preview is shown even if
            // prepareError is also set.
            when {
                preview != null -> Image(
                    bitmap = preview,
                    contentDescription = "Your snap",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // The !! holds because this branch is taken only when prepareError is non-null;
                // reading a property of state cannot be smart-cast.
                state.prepareError != null -> Text(
                    state.prepareError!!,
                    color = Color.White,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(24.dp),
                )
                else -> CircularProgressIndicator(
                    color = Color.White,
                    modifier = Modifier.align(Alignment.Center),
                )
            }
            // The badge waits for the preview, so it never sits over the spinner or the error
            // text.
            if (state.isVideo && state.preview != null) {
                Text(
                    "VIDEO",
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(14.dp)
                        .background(Hush.yellow, RoundedCornerShape(8.dp))
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                )
            }
            // Declared last in the Box so it draws above the preview, and statusBarsPadding keeps
            // it clear of the status bar; cancelling calls onBack directly and tells the view
            // model nothing.
            IconButton(
                onClick = onBack,
                colors = IconButtonDefaults.iconButtonColors(containerColor = Color.White),
                modifier = Modifier
                    .statusBarsPadding()
                    .padding(14.dp),
            ) { Icon(Icons.Filled.Close, "Cancel") }
        }

        // weight(1f) gives the sheet all height left below the 280dp header; the background comes
        // before the inset paddings so its colour reaches under the keyboard and navigation bar,
        // and the inner padding comes after verticalScroll so it scrolls with the content.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(Hush.background, RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                .imePadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Section("SEND TO") {
                // With no friends no chips are drawn, so no recipient can be picked on this
                // screen.
                if (friends.isEmpty()) {
                    Text(
                        "Add a friend first. Snaps only go to people in your circle.",
                        color = Hush.muted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // A chip is selected while its friendId is in state.recipients; tapping
                        // only asks the view model to toggle it.
                        friends.forEach { friend ->
                            Chip(
                                label = friend.displayName,
                                selected = state.recipients.contains(friend.friendId),
                                checkbox = true,
                                onClick = { vm.toggleRecipient(friend.friendId) },
                            )
                        }
                    }
                }
            }

            Section("AFTER THEY OPEN IT") {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The two cards act as a single radio pair: each reports its own mode and is
                    // selected when state.mode equals it.
                    ModeCard(
                        title = "Vanish",
                        body = "Shows once, then deleted",
                        selected = state.mode == SnapMode.VANISH,
                        modifier = Modifier.weight(1f),
                    ) { vm.setMode(SnapMode.VANISH) }
                    ModeCard(
                        title = "Stay",
                        body = "On their widget till your next snap",
                        selected = state.mode == SnapMode.STAY,
                        modifier = Modifier.weight(1f),
                    ) { vm.setMode(SnapMode.STAY) }
                }
            }

            // View time is offered only for Vanish photos; the chips hide for Stay and for videos,
            // but state.viewSeconds is not reset here.
            if (state.mode == SnapMode.VANISH && !state.isVideo) {
                Section("VIEW TIME") {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Entries may be null, shown as "No limit"; selection uses equality, so
                        // e.g. viewSeconds 5 highlights the "5 s" chip, and a value not in
                        // VIEW_TIMES highlights none.
                        VIEW_TIMES.forEach { seconds ->
                            Chip(
                                label = if (seconds == null) "No limit" else "$seconds s",
                                selected = state.viewSeconds == seconds,
                                onClick = { vm.setViewSeconds(seconds) },
                            )
                        }
                    }
                }
            }

            if (state.mode == SnapMode.VANISH) {
                // The whole row is the toggle, so a tap on the text or the switch flips allowSave;
                // toggleable passes the negated current value to setAllowSave.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.toggleable(
                        value = state.allowSave,
                        onValueChange = vm::setAllowSave,
                        role = Role.Switch,
                    ),
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("Let them save it to their vault", style = MaterialTheme.typography.titleMedium)
                        Text(
                            "Off means it's gone for good",
                            style = MaterialTheme.typography.bodySmall,
                            color = Hush.muted,
                        )
                    }
                    // onCheckedChange is null so the Switch only shows the value and the row's
                    // toggleable handles taps, avoiding a double flip.
                    Switch(
                        checked = state.allowSave,
                        onCheckedChange = null,
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = Hush.ink,
                            checkedTrackColor = Hush.yellow,
                            uncheckedThumbColor = Color.White,
                            uncheckedTrackColor = Color(0xFFDAD6CB),
                            uncheckedBorderColor = Color.Transparent,
                        ),
                    )
                }
            }

            // Every edit goes straight to setCaption; the field shows whatever state.caption
            // holds.
            HushTextField(state.caption, vm::setCaption, "Caption (optional)")

            // The error line appears just above the send button, only while state.error is
            // non-null.
            state.error?.let { msg ->
                Text(msg, color = Hush.error, style = MaterialTheme.typography.bodyMedium)
            }

            val n = state.recipients.size
            // Label by recipient count: 0 gives "Pick who to send to", 1 gives that friend's name
            // or "1 friend" if the id is not in friends, and 3 gives "Send to 3 friends". Sending
            // needs at least one recipient and state.ready, and state.sending shows the button's
            // loading look.
            PrimaryButton(
                text = when (n) {
                    0 -> "Pick who to send to"
                    1 -> "Send to " + (
                        friends.firstOrNull { state.recipients.contains(it.friendId) }
                            ?.displayName ?: "1 friend"
                        )
                    else -> "Send to $n friends"
                },
                onClick = { vm.send() },
                enabled = n > 0 && state.ready,
                loading = state.sending,
            )
        }
    }
}

/**
 * Stacks a muted small-caps style title above the given content with a 10dp gap.
 */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(title, style = MaterialTheme.typography.labelMedium, color = Hush.muted)
        content()
    }
}

/**
 * A 40dp pill that turns dark with white text when selected; checkbox picks the Checkbox role and
 * a check mark for multi-select use, otherwise it acts as one radio option among its siblings.
 */
@Composable
private fun Chip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    checkbox: Boolean = false,
) {
    Row(
        modifier = Modifier
            .height(40.dp)
            .background(if (selected) Hush.ink else Hush.raised, RoundedCornerShape(20.dp))
            .selectable(selected, onClick = onClick, role = if (checkbox) Role.Checkbox else Role.RadioButton)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The check mark is drawn only for a selected checkbox chip; radio chips show selection by
        // colour alone.
        if (checkbox && selected) {
            Icon(Icons.Filled.Check, null, tint = Hush.yellow, modifier = Modifier.height(16.dp))
        }
        Text(
            label,
            style = MaterialTheme.typography.labelLarge,
            color = if (selected) Color.White else Hush.ink,
        )
    }
}

/**
 * The caller's modifier is applied first so a Row weight takes effect; a selected card gets a soft
 * yellow fill and a 2dp ink border, an unselected one the plain surface fill and no border.
 */
@Composable
private fun ModeCard(
    title: String,
    body: String,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Column(
        modifier = modifier
            .background(if (selected) Hush.softYellow else Hush.surface, RoundedCornerShape(14.dp))
            .then(
                if (selected) Modifier.border(2.dp, Hush.ink, RoundedCornerShape(14.dp)) else Modifier,
            )
            .selectable(selected, onClick = onClick, role = Role.RadioButton)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(body, style = MaterialTheme.typography.bodySmall, color = Hush.muted)
    }
}
