/*
 * Builds the app's navigation graph with Compose Navigation, wiring each route to its screen and
 * passing in dependencies from the container. The friends, inbox and update ViewModels are created
 * once here and handed to several screens, so those screens share one state. A single SnapDraft
 * holds the capture in progress: the camera fills it, the editor may add an edited uri, and the
 * send screen reads the edited or original uri and clears the draft after sending. Send results
 * reach the home screen through a buffered channel, after which the stack is popped back to home.
 */
package com.lannovio.hush.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

import com.lannovio.hush.data.AppContainer
import com.lannovio.hush.data.Profile
import com.lannovio.hush.ui.camera.CameraScreen
import com.lannovio.hush.ui.camera.SnapDraft
import com.lannovio.hush.ui.edit.EditorScreen
import com.lannovio.hush.ui.friends.AddFriendScreen
import com.lannovio.hush.ui.friends.FriendsViewModel
import com.lannovio.hush.ui.home.HomeScreen
import com.lannovio.hush.ui.home.InboxViewModel
import com.lannovio.hush.ui.send.SendScreen
import com.lannovio.hush.ui.send.SendViewModel
import com.lannovio.hush.ui.settings.SettingsScreen
import com.lannovio.hush.ui.update.UpdateViewModel
import com.lannovio.hush.ui.viewer.ViewerScreen
import com.lannovio.hush.ui.vault.VaultScreen
import com.lannovio.hush.ui.widgets.WidgetsScreen

import kotlinx.coroutines.channels.Channel

@Composable
fun AppNav(container: AppContainer, me: Profile, onProfileChanged: (Profile) -> Unit, onSignOut: () -> Unit) {
    val nav = rememberNavController()
    // Friends and Inbox ViewModels are keyed by the user id, so a different account on the same
    // device gets fresh state.
    val friendsVm: FriendsViewModel = viewModel(key = "friends-${me.id}") {
        FriendsViewModel(container.friendRepository)
    }
    val inboxVm: InboxViewModel = viewModel(key = "inbox-${me.id}") {
        InboxViewModel(container.supabase, container.inboxRepository, me.id)
    }
    // Unlike the two ViewModels above it has no key, so the library keys it by class alone and the
    // same instance is kept when me.id changes.
    val updateVm: UpdateViewModel = viewModel { UpdateViewModel(container.updateRepository) }
    // Remembered at this level rather than inside a destination, so the same draft object outlives
    // the moves between camera, editor and send.
    val draft = remember { SnapDraft() }
    // Messages from the send screen are handed to the home screen, which shows them.
    val sendMessages = remember { Channel<String>(Channel.BUFFERED) }

    // Home is the root entry; every other route is pushed on top of it and popped with
    // popBackStack.
    NavHost(navController = nav, startDestination = Routes.HOME) {
        composable(Routes.HOME) {
            HomeScreen(
                me = me,
                friendsVm = friendsVm,
                inboxVm = inboxVm,
                updateVm = updateVm,
                messages = sendMessages,
                onAddFriend = { nav.navigate(Routes.ADD_FRIEND) },
                onCamera = { nav.navigate(Routes.CAMERA) },
                onOpenSnap = { nav.navigate("${Routes.VIEWER}/$it") },
                onSettings = { nav.navigate(Routes.SETTINGS) },
            )
        }
        composable(Routes.SETTINGS) {
            SettingsScreen(
                profile = me,
                profileRepo = container.profileRepository,
                settings = container.settings,
                updateVm = updateVm,
                onProfileChanged = onProfileChanged,
                onBack = { nav.popBackStack() },
                onWidgets = { nav.navigate(Routes.WIDGETS) },
                onVault = { nav.navigate(Routes.VAULT) },
                onSignOut = onSignOut,
            )
        }
        composable(Routes.VAULT) {
            VaultScreen(vault = container.vault, onBack = { nav.popBackStack() })
        }
        composable(Routes.WIDGETS) {
            WidgetsScreen(onBack = { nav.popBackStack() })
        }
        composable("${Routes.VIEWER}/{id}") { entry ->
            val snapId = entry.arguments?.getString("id") ?: return@composable
            ViewerScreen(
                snapId = snapId,
                inbox = container.inboxRepository,
                vault = container.vault,
                onClose = { nav.popBackStack() },
                // Goes straight to the camera, popping the back stack up to home.
                onReply = { nav.navigate(Routes.CAMERA) { popUpTo(Routes.HOME) } },
            )
        }
        composable(Routes.ADD_FRIEND) {
            AddFriendScreen(profile = me, friendsVm = friendsVm, onBack = { nav.popBackStack() })
        }
        composable(Routes.CAMERA) {
            CameraScreen(
                draft = draft,
                onClose = { nav.popBackStack() },
                onCaptured = {
                    draft.editedUri = null
                    if (draft.isVideo) nav.navigate(Routes.SEND) else nav.navigate(Routes.EDIT)
                },
                // Clears the draft and opens the editor without a captured photo.
                onNote = {
                    draft.uri = null
                    draft.editedUri = null
                    draft.isVideo = false
                    nav.navigate(Routes.EDIT)
                },
            )
        }
        composable(Routes.EDIT) {
            EditorScreen(
                photo = draft.uri,
                photos = container.photos,
                onBack = { nav.popBackStack() },
                onDone = { edited -> draft.editedUri = edited; nav.navigate(Routes.SEND) },
            )
        }
        composable(Routes.SEND) { backEntry ->
            val uri = draft.editedUri ?: draft.uri ?: return@composable
            val state by friendsVm.state.collectAsStateWithLifecycle()
            // Scope SendViewModel to the "send" back-stack entry so it is cleared together with
            // the entry when it is popped.
            val sendVm: SendViewModel = viewModel(backEntry) {
                SendViewModel(
                    photos = container.photos, snaps = container.snapRepository,
                    uri = uri, isVideo = draft.isVideo, mode = draft.mode,
                )
            }
            SendScreen(
                vm = sendVm, friends = state.friends,
                onBack = { nav.popBackStack() },
                onSent = { message ->
                    // Hand the result to the home screen, clear the draft and return home.
                    sendMessages.trySend(message)
                    draft.uri = null; draft.editedUri = null
                    nav.popBackStack(Routes.HOME, inclusive = false)
                },
            )
        }
    }
}
