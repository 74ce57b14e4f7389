/*
 * Builds the home screen from three view models: friends, inbox and update state are collected as
 * lifecycle-aware state, all three are refreshed on every resume, and each string arriving on the
 * messages channel becomes a snackbar. The layout is a column of header, update banner and an
 * optional friend-request strip. Below these comes a spinner, an empty-state prompt or a lazy
 * friend list, chosen from the friends state. The centered camera button appears only once at
 * least one friend exists. Header and EmptyFriends are stateless helpers that only forward
 * HomeScreen's callbacks.
 */
package com.lannovio.hush.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FabPosition
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lannovio.hush.data.Profile
import com.lannovio.hush.ui.components.Avatar
import com.lannovio.hush.ui.components.BrandMark
import com.lannovio.hush.ui.components.PrimaryButton
import com.lannovio.hush.ui.friends.Badge
import com.lannovio.hush.ui.friends.FriendsViewModel
import com.lannovio.hush.ui.theme.Hush
import com.lannovio.hush.ui.theme.parseHex
import com.lannovio.hush.ui.update.UpdateBanner
import com.lannovio.hush.ui.update.UpdateViewModel
import kotlinx.coroutines.channels.ReceiveChannel

/** Friend list with a floating camera button, friend requests, sync and an update banner. */
@Composable
fun HomeScreen(
    me: Profile,
    friendsVm: FriendsViewModel,
    inboxVm: InboxViewModel,
    updateVm: UpdateViewModel,
    messages: ReceiveChannel<String>,
    onAddFriend: () -> Unit,
    onCamera: () -> Unit,
    onOpenSnap: (String) -> Unit,
    onSettings: () -> Unit,
) {
    val friendsState by friendsVm.state.collectAsStateWithLifecycle()
    // received and sent stay as State objects rather than delegated values, so the item content
    // reads them itself instead of getting a value captured here.
    val received = inboxVm.received.collectAsStateWithLifecycle()
    val sent = inboxVm.sent.collectAsStateWithLifecycle()
    val updateState by updateVm.state.collectAsStateWithLifecycle()
    // remember keeps one host across recompositions; a new host per recomposition would drop the
    // snackbar in progress. showSnackbar suspends until dismissal, so the channel loop below shows
    // messages one at a time in arrival order.
    val snackbar = remember { SnackbarHostState() }

    // Refresh friends, inbox and update status every time the screen resumes.
    LifecycleResumeEffect(Unit) {
        friendsVm.refresh()
        inboxVm.refresh()
        updateVm.check()
        // LifecycleResumeEffect requires this as the block's last call; it is empty because the
        // refreshes need no undo on pause.
        onPauseOrDispose { }
    }

    // Show each incoming message as a snackbar.
    LaunchedEffect(Unit) { for (m in messages) snackbar.showSnackbar(m) }

    Scaffold(
        containerColor = Hush.background,
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = {
            if (friendsState.friends.isNotEmpty()) {
                // With no friends there is nothing to send a snap to, so the button is left out
                // and the empty-state prompt leads to adding a friend instead.
                FloatingActionButton(
                    onClick = onCamera,
                    modifier = Modifier.size(68.dp).border(3.dp, Hush.ink, CircleShape),
                    shape = CircleShape,
                    containerColor = Hush.yellow,
                    contentColor = Hush.ink,
                ) {
                    Icon(Icons.Filled.CameraAlt, null, modifier = Modifier.size(30.dp))
                }
            }
        },
        floatingActionButtonPosition = FabPosition.Center,
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .padding(horizontal = 22.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // Header only needs to know whether any requests exist, to draw its badge.
            Header(me, friendsState.incoming.isNotEmpty(), onAddFriend, onSettings)

            UpdateBanner(state = updateState, onDismiss = updateVm::dismiss, onDownload = HomeScreenDownloadRef(updateVm))

            if (friendsState.incoming.isNotEmpty()) {
                // joinToString uses ", " by default, so requests from A and B give "A, B want to
                // add you".
                val names = friendsState.incoming.joinToString { it.displayName }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Hush.softYellow, RoundedCornerShape(16.dp))
                        .clickable(onClickLabel = "Open friend requests", onClick = onAddFriend)
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A single request uses "wants", any larger count uses "want". weight(1f) lets
                    // this text take the spare width so "View" stays at the right edge.
                    Text(
                        "$names ${if (friendsState.incoming.size == 1) "wants" else "want"} to add you",
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.weight(1f),
                    )
                    Text("View", style = MaterialTheme.typography.labelLarge, color = Hush.darkYellow)
                }
            }

            when {
                // loading is checked first, so the spinner replaces any stale list while a refresh
                // runs. The empty prompt shows only after loading ends. weight(1f) makes each
                // branch fill the column's remaining height.
                friendsState.loading -> Box(Modifier.fillMaxWidth().weight(1f), Alignment.Center) {
                    CircularProgressIndicator(color = Hush.ink)
                }
                friendsState.friends.isEmpty() -> EmptyFriends(onAddFriend, Modifier.weight(1f))
                else -> LazyColumn(Modifier.weight(1f)) {
                    item { Spacer(Modifier.height(8.dp)) }
                    val friends = friendsState.friends
                    // Row keys are built from friendshipId. A LazyColumn requires unique keys, so
                    // two friends sharing an id would fail at runtime. The open callback forwards
                    // only non-null ids to onOpenSnap.
                    items(friends.size, key = HomeScreenKeyLookup({ it.friendshipId }, friends)) { i ->
                        HomeScreenItemContent(friends, { it?.let(onOpenSnap) }, received, sent).invoke(this, i)
                    }
                    item { Spacer(Modifier.height(120.dp)) }   // room under the fab
                }
            }
        }
    }
}

/**
 * Title takes the spare width, pushing the add-friend button and avatar to the right end. The
 * button and the request strip both call onAddFriend.
 */
@Composable
private fun Header(me: Profile, hasIncoming: Boolean, onAddFriend: () -> Unit, onSettings: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        BrandMark()
        Text("Hush", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.weight(1f))

        Box(contentAlignment = Alignment.TopStart) {
            IconButton(
                onClick = onAddFriend,
                colors = IconButtonDefaults.iconButtonColors(containerColor = Hush.raised),
            ) {
                Icon(Icons.Filled.PersonAdd, contentDescription = "Add friend", tint = Hush.ink)
            }
            // The outer Box sizes itself to the IconButton, so aligning TopEnd puts the badge on
            // the button's corner.
            if (hasIncoming) Box(Modifier.align(Alignment.TopEnd), contentAlignment = Alignment.TopStart) {
                Badge()
            }
        }

        Box(contentAlignment = Alignment.TopStart,
            modifier = Modifier.clickable(onClickLabel = "Settings", onClick = onSettings)) {
            // Tapping the avatar opens settings. Its color is the profile's stored hex string
            // passed through parseHex.
            Avatar(initial = me.initial, background = parseHex(me.avatarColor), size = 40.dp)
        }
    }
}

@Composable
private fun EmptyFriends(onAddFriend: () -> Unit, modifier: Modifier = Modifier) {
    // The caller passes weight(1f) in modifier. With CenterVertically spacing, the three items are
    // centered as a group in that height, 14dp apart.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Your circle is empty", style = MaterialTheme.typography.headlineMedium)
        Text(
            "Add the people you want to share snaps with. They add your code, or you scan theirs.",
            style = MaterialTheme.typography.bodyMedium,
            color = Hush.muted,
            textAlign = TextAlign.Center,
        )
        // Uses the same callback as the header button, so both lead to the same add-friend flow.
        PrimaryButton("Add your first friend", onAddFriend)
    }
}
