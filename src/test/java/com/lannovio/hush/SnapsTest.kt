/*
 * Checks the receiving side of snaps under Robolectric against the test backend. It covers inbox
 * sync on resume, live over the realtime channel and from the background worker; delivery and open
 * receipts for a sent snap; the viewer for each kind of snap; and the per-account encrypted vault.
 * Tests put snaps straight on the backend and start the activity. They then compare the screen
 * with the backend row status, storage and the local snap store from the app container. A second
 * Supabase client signs in as another account to mark a snap the way a receiver's phone would, and
 * SyncWorkerTest runs the sync through WorkManager's test driver with no activity open.
 */
package com.lannovio.hush

import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.biometrics.BiometricManager
import android.media.MediaPlayer
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.VideoView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.lannovio.hush.data.VaultCrypto
import com.lannovio.hush.sync.SyncWorker
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.postgrest
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVideoView

/**
 * Native graphics gives real bitmap drawing and JPEG encoding for the test photos.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SnapsTest {
    @get:Rule(order = 0) val backend = TestBackend(signedInAs = "ada@hush.test")
    // Compose's default unconfined dispatcher: under the standard one, the viewer's countdown and
    // the vault's screens were not reached.
    @get:Rule(order = 1) val rule = createStartOnUseRule(EmptyCoroutineContext)

    /**
     * The local snap store, read through the running activity, so only usable after rule.start().
     */
    private val store get() = (rule.activity.application as HushApp).container.localSnaps

    /**
     * Encodes a flat 40 x 30 bitmap of one colour as JPEG at quality 90; the vault test sends a
     * red one and a blue one.
     */
    private fun jpeg(color: Int = Color.RED): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    /**
     * Status text of the backend row with this id; first() throws if no row matches.
     */
    private fun status(id: String) = backend.stand.snaps().first { it["id"]!!.jsonPrimitive.content == id }["status"]!!.jsonPrimitive.content

    /** Waits for [name]'s row to have a snap to open (their row shows before the snap syncs), and opens it. */
    private fun openRow(name: String) {
        // Only a row with a click action matches, which is the row's state once its snap has
        // synced.
        val row = hasText(name) and hasClickAction()
        rule.waitForNode(row).performClick()
    }

    /**
     * The infix and binds tighter than !=, so the flags are masked first. The result is true while
     * the window has FLAG_SECURE set, which keeps its content out of screenshots.
     */
    private fun secure() = rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0

    /**
     * Depth-first search of the view tree for the first VideoView; null when there is none.
     */
    private fun View.videoView(): VideoView? =
        this as? VideoView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).videoView() } }

    @Test fun inboxSyncsOnResumeAndLiveAndSenderSeesReceipts() {
        val ben = backend.account("ben@hush.test", "Ben")
        val cy = backend.account("cy@hush.test", "Cy")
        val photo = jpeg()
        // One incoming stay snap with no view time and one outgoing snap from the signed-in
        // account, both made before the app starts, so the first resume has one of each to sync.
        val first = backend.stand.sendSnap(ben, backend.me, photo, mode = "stay", viewSeconds = null)
        val mine = backend.stand.sendSnap(backend.me, cy, photo)
        rule.start()

        // Home syncs as it resumes: downloaded, deleted from storage, marked delivered; my snap reads Sent.
        rule.waitForText("New snap · stays on widget", substring = true)
        // The snap is delivered, no storage path holds its id any more, and the local copy has
        // exactly the sent bytes.
        rule.until { status(first) == "delivered" }
        assertFalse(backend.stand.objectPaths("snaps").any { first in it })
        assertArrayEquals(photo, store.photoFile(store.get(first)!!).readBytes())
        rule.waitForText("Sent · just now", substring = true)

        // The realtime channel reports a new snap, and the inbox syncs it.
        rule.until { backend.stand.listening(backend.me) }
        val second = backend.stand.sendSnap(ben, backend.me, photo)
        // The second snap joins the first on the same row as "+1 more".
        rule.waitForText("+1 more", substring = true)
        rule.until { status(second) == "delivered" }

        // Cy's phone reports mine delivered, then opened; my row follows.
        val cyPhone = createSupabaseClient(backend.url, "test-key") {
            // No session is loaded from or saved to storage, and no automatic refresh runs, so
            // this client's sign-in lives only in memory.
            install(Auth) { autoLoadFromStorage = false; autoSaveToStorage = false; alwaysAutoRefresh = false }
            install(Postgrest)
        }
        // Calls the mark_snap RPC with the sent snap's id and a new status.
        fun cyMarks(s: String) = runBlocking {
            cyPhone.postgrest.rpc("mark_snap", buildJsonObject { put("snap_id", mine); put("new_status", s) })
        }
        // Signs in as the receiving account with the shared test password.
        runBlocking { cyPhone.auth.signInWith(Email) { email = "cy@hush.test"; password = PASSWORD } }
        cyMarks("delivered")
        rule.waitForText("Delivered · just now", substring = true)
        cyMarks("opened")
        rule.waitForText("Opened · just now", substring = true)
        // Closes the second client at the end.
        runBlocking { cyPhone.close() }
    }

    @Test fun vaultKeepsSnapsEncryptedBehindTheScreenLockPerAccount() {
        val photo = jpeg()
        val fromBen = backend.stand.sendSnap(backend.account("ben@hush.test", "Ben"), backend.me, photo, mode = "stay",
            viewSeconds = null, allowSave = true)
        // Both snaps allow saving; this one is blue and carries a caption the vault viewer must
        // show.
        val fromCy = backend.stand.sendSnap(backend.account("cy@hush.test", "Cy"), backend.me, jpeg(Color.BLUE), allowSave = true,
            caption = "Keep this one")
        rule.start()
        for (name in listOf("Ben", "Cy")) {
            // Each row is opened, saved to the vault, and the viewer is closed again.
            openRow(name)
            rule.onNodeWithText("To vault").performClick()
            rule.waitForText("Saved to vault", substring = true)
            rule.onNodeWithContentDescription("Close").performClick()
        }
        // The vault file sits at filesDir/vault/<account id>/<snap id>.bin; its bytes differ from
        // the photo but decrypt back to it with VaultCrypto.
        val saved = File(rule.activity.filesDir, "vault/${backend.me}/$fromBen.bin").readBytes()
        assertFalse(saved.contentEquals(photo))
        assertArrayEquals(photo, VaultCrypto.decrypt(saved))

        // Without a screen lock the vault opens at once: grid by month, a chip per sender.
        val biometrics = Shadow.extract<ShadowBiometricManager>(rule.activity.getSystemService(BiometricManager::class.java))
        // With no screen lock reported, the vault opens at once.
        biometrics.setCanAuthenticate(false)
        // The clickable "A" on home opens settings, where Vault is scrolled to and opened.
        rule.onNode(hasText("A") and hasClickAction()).performClick()
        rule.onNodeWithText("Vault").performScrollTo().performClick()
        rule.waitForText("to lock the vault", substring = true)
        // The month header is the current month and year in the default locale, upper-cased.
        rule.onNodeWithText(SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(Date()).uppercase()).assertExists()
        // Tapping a sender's chip filters the grid, so no tile from the other sender remains.
        rule.onNodeWithText("Cy").performClick()
        rule.waitUntil(WAIT) { rule.onAllNodes(tile("Ben")).fetchSemanticsNodes().isEmpty() }

        // The item viewer shows the caption; delete asks first.
        rule.onNode(tile("Cy")).performClick()
        rule.waitForText("Keep this one", substring = true)
        // Delete asks first; confirming removes the tile and the encrypted file.
        rule.onNodeWithContentDescription("Delete this snap").performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.waitUntil(WAIT) { rule.onAllNodes(tile("Cy")).fetchSemanticsNodes().isEmpty() }
        assertFalse(File(rule.activity.filesDir, "vault/${backend.me}/$fromCy.bin").exists())
        // Cy has nothing left, so the grid goes back to every sender.
        rule.waitForNode(tile("Ben"))

        // With a screen lock the vault asks for it.
        rule.onNodeWithContentDescription("Back").performClick()
        // With a screen lock reported, the vault shows locked until the prompt is passed.
        biometrics.setCanAuthenticate(true)
        rule.onNodeWithText("Vault").performScrollTo().performClick()
        rule.waitForText("Vault is locked", substring = true)
        // Authenticates once Compose is idle, after the prompt has been shown.
        rule.runOnIdle { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
        rule.waitForNode(tile("Ben"))

        // Another account on this phone has its own vault.
        biometrics.setCanAuthenticate(false)
        rule.onNodeWithContentDescription("Back").performClick()
        // Signs out and back in as another account, whose vault opens empty even though the first
        // account saved a snap.
        rule.onNodeWithText("Sign out").performScrollTo().performClick()
        rule.waitForText("Welcome back", substring = true)
        rule.onNodeWithText("Email").performTextInput("ben@hush.test")
        rule.onNodeWithText("Password").performTextInput(PASSWORD)
        rule.onNodeWithText("Sign in").performClick()
        rule.waitForNode(hasText("B") and hasClickAction()).performClick()
        rule.onNodeWithText("Vault").performScrollTo().performClick()
        rule.waitForText("Nothing saved yet", substring = true)
    }

    /**
     * Matches a node whose click action is labelled "Open snap from <name>", which is how vault
     * tiles are told apart by sender.
     */
    private fun tile(name: String) =
        SemanticsMatcher("tile of $name") { it.config.getOrNull(SemanticsActions.OnClick)?.label == "Open snap from $name" }

    @Test fun viewerShowsStayVanishAndVideoSnaps() {
        // Four senders with one snap each: a stay photo with a caption, a photo with a 3 s view
        // time, a photo that can't be saved and a video.
        val stay = backend.stand.sendSnap(backend.account("ben@hush.test", "Ben"), backend.me, jpeg(), mode = "stay",
            viewSeconds = null, allowSave = true, caption = "Look!")
        val timed = backend.stand.sendSnap(backend.account("cy@hush.test", "Cy"), backend.me, jpeg(), viewSeconds = 3, allowSave = true)
        val noSave = backend.stand.sendSnap(backend.account("di@hush.test", "Di"), backend.me, jpeg(), viewSeconds = null)
        val video = backend.stand.sendSnap(backend.account("ed@hush.test", "Ed"), backend.me, byteArrayOf(0, 0, 0, 24),
            mediaType = "video", viewSeconds = null)
        rule.start()
        // All four rows must show a new snap before any is opened.
        rule.waitUntil(WAIT) { rule.onAllNodes(hasText("New snap", substring = true)).fetchSemanticsNodes().size == 4 }

        // A stay photo: caption, widget toggle, Reply opens the camera; leaving marks it opened.
        openRow("Ben")
        rule.waitForText("Look!", substring = true)
        // The viewer sets FLAG_SECURE while a snap is open; once Reply leaves for the camera, the
        // flag is cleared.
        assertTrue(secure())
        rule.onNodeWithText("On your widget", substring = true).performClick()
        // The widget toggle turns onWidget off in the local store.
        rule.until { store.get(stay)?.onWidget == false }
        rule.onNodeWithText("Reply").performClick()
        rule.waitForText("Hush needs your camera", substring = true)
        assertFalse(secure())
        // Leaving the stay snap marks it opened on the backend and in the store, which still keeps
        // it.
        rule.until { status(stay) == "opened" }
        assertTrue(store.get(stay)!!.isOpened)
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

        // A vanish photo with a view time counts down and closes by itself; it's gone and opened.
        openRow("Cy")
        // The count runs from 3 down to 1, then the viewer closes by itself; the snap is then
        // opened and gone from the store.
        rule.waitForText("3")
        rule.onNodeWithText("To vault").assertExists()
        // The vanish snap that allows saving offers To vault but no Reply.
        rule.onNodeWithText("Reply").assertDoesNotExist()
        rule.waitForText("1")
        rule.waitUntil(WAIT) { rule.onAllNodes(hasText("Vanish snap", substring = true)).fetchSemanticsNodes().isEmpty() }
        rule.until { status(timed) == "opened" }
        assertNull(store.get(timed))

        // A vanish snap that may not be saved has no actions.
        openRow("Di")
        // No To vault here; closing by hand marks it opened and removes it from the store.
        rule.waitForText("Vanish snap", substring = true)
        rule.onNodeWithText("To vault").assertDoesNotExist()
        rule.onNodeWithContentDescription("Close").performClick()
        rule.until { status(noSave) == "opened" }
        assertNull(store.get(noSave))

        // A video plays from the stored file; a vanish one closes when it ends.
        val path = store.photoFile(store.get(video)!!).absolutePath
        // The path was read before opening, since the record is gone afterwards.
        openRow("Ed")
        rule.waitUntil(WAIT) { rule.activity.window.decorView.videoView() != null }
        val player = shadowOf(rule.activity.window.decorView.videoView()!!)
        assertEquals(path, player.videoPath)
        // The shadow doesn't run playback itself. Calling the prepared listener starts the video,
        // and calling the completion listener ends it; after that the snap is opened and both its
        // record and its file are gone.
        player.onPreparedListener.onPrepared(MediaPlayer())
        assertEquals(ShadowVideoView.START, player.currentVideoState)
        player.onCompletionListener.onCompletion(null)
        rule.until { status(video) == "opened" }
        assertNull(store.get(video))
        assertFalse(File(path).exists())
    }
}

/**
 * Uses no Compose rule, so no activity is open.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SyncWorkerTest {
    @get:Rule val backend = TestBackend(signedInAs = "ada@hush.test")

    @Test fun hushAppSchedulesTheSyncAndWorkManagerRunsIt() {
        val id = backend.stand.sendSnap(backend.account("ben@hush.test", "Ben"), backend.me, byteArrayOf(1, 2, 3))
        val app = ApplicationProvider.getApplicationContext<HushApp>()
        // HushApp has already enqueued the unique "hush-sync" work by the time the application is
        // fetched.
        val scheduled = WorkManager.getInstance(app).getWorkInfosForUniqueWork("hush-sync").get()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), scheduled.map { it.state })

        // The same schedule on a WorkManager the test drives, with no activity open.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Schedules the same work again, this time on the test WorkManager with a synchronous
        // executor set up just before.
        SyncWorker.schedule(app)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("hush-sync").get().single().id
        // Marks the constraints and the period delay met, so the periodic work runs now.
        WorkManagerTestInitHelper.getTestDriver(app)!!.run { setAllConstraintsMet(work); setPeriodDelayMet(work) }
        // Polls the backend until the snap is delivered, idling the main looper between tries so
        // posted tasks run. The loop fails after WAIT milliseconds.
        val deadline = System.currentTimeMillis() + WAIT
        while (backend.stand.snaps().single()["status"]!!.jsonPrimitive.content != "delivered") {
            check(System.currentTimeMillis() < deadline) { "SyncWorker didn't sync" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
        // The worker also stored the snap locally.
        assertNotNull(app.container.localSnaps.get(id))
    }
}
