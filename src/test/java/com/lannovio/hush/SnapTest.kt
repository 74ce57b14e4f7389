/*
 * Runs snap making end to end under Robolectric with native graphics: opening the camera, picking
 * media from a fake gallery, writing and drawing a note, choosing view options and recipients, and
 * sending to the test backend. Each test makes its recipient accounts and only then starts the
 * activity with rule.start(). A gallery pick is a content uri whose type comes from the Gallery
 * provider and whose bytes come from a stream registered on the shadow resolver; it reaches the
 * app as a faked activity result. Results are checked on the backend: row fields read through s(),
 * stored object sizes, and the uploaded image's dimensions and sampled pixel colours.
 */
package com.lannovio.hush

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.exifinterface.media.ExifInterface
import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/**
 * Native graphics mode gives real drawing, decoding and JPEG encoding, which the pixel checks
 * depend on. The screen qualifier matches the 411 x 891 bitmap the note test draws the window
 * into.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class SnapTest {
    @get:Rule(order = 0) val backend = TestBackend(signedInAs = "ada@hush.test")
    /**
     * Each test calls rule.start() once its accounts exist, so they are on the backend before the
     * app loads.
     */
    @get:Rule(order = 1) val rule = createStartOnUseRule()

    /**
     * Matches a node by text or by content description, so buttons with a label and icons with
     * only a description are found the same way.
     */
    private fun waitFor(text: String) = rule.waitForNode(hasText(text) or hasContentDescription(text))

    private fun tap(text: String) {
        waitFor(text).performClick()
    }

    /** Taps the button [text] once it is enabled: Next and the send button wait for the snap to be prepared. */
    private fun tapEnabled(text: String) {
        rule.waitForNode(hasText(text) and isEnabled()).performClick()
    }

    private fun openCamera() {
        // The camera button: the one clickable node with neither text nor a description.
        val button = hasClickAction() and !hasText("", substring = true) and !hasContentDescription("", substring = true)
        rule.waitForNode(button).performClick()
    }

    /** Hands [bytes] back from the gallery as a content uri whose type follows [name]. */
    private fun pick(name: String, bytes: ByteArray): Uri {
        // Registers the Gallery provider under the gallery.test authority so the resolver can
        // report a MIME type for the picked uri; the bytes come from the stream supplier
        // registered next.
        Robolectric.setupContentProvider(Gallery::class.java, "gallery.test")
        val uri = Uri.parse("content://gallery.test/$name")
        shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
        // A video also gets a 30 x 40 frame at time 0 in the shadow media retriever, so a frame
        // can be read from the picked uri.
        if (name.endsWith("mp4")) ShadowMediaMetadataRetriever.addFrame(rule.activity, uri, 0, Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888))
        tap("Pick from gallery instead")
        // After the tap, the app starts a picker for a result. The shadow returns that same
        // request with RESULT_OK and the uri as its data, as a picker would.
        rule.waitForIdle()
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        return uri
    }

    /** The i-th radio button without a description: the colour swatches, in screen order. */
    private fun swatch(i: Int) = rule.onAllNodes(
        SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton) and !hasContentDescription("", substring = true),
    )[i]

    /**
     * A JSON string comes back as its text, and other primitives as their text unless that is
     * "null". So a JSON null, a missing field or a non-primitive gives Kotlin null, and a number
     * or boolean gives text such as "5" or "true".
     */
    private fun JsonObject.s(k: String) = (this[k] as? JsonPrimitive)?.takeIf { it.isString || it.content != "null" }?.content

    /**
     * Finds the row's object in the snaps bucket by its storage path and decodes it to a bitmap;
     * !! fails the test if the path or the object is missing.
     */
    private fun uploaded(row: JsonObject) = backend.stand.objectBytes("snaps", row.s("storage_path")!!)!!
        .let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    /**
     * Each channel must be within 39 of the target, which leaves room for JPEG error.
     */
    private fun near(pixel: Int, r: Int, g: Int, b: Int) =
        Math.abs(Color.red(pixel) - r) < 40 && Math.abs(Color.green(pixel) - g) < 40 && Math.abs(Color.blue(pixel) - b) < 40

    /**
     * Without the camera permission, a gallery video goes straight to the send step, with no view
     * time choice.
     */
    @Test
    fun galleryVideoWithoutCameraPermissionGoesStraightToSend() {
        val ben = backend.account("ben@hush.test", "Ben")
        rule.start()
        openCamera()
        waitFor("Hush needs your camera to take snaps.")
        tap("Allow camera")
        rule.waitForIdle()
        // Allow camera makes exactly one permission request, for CAMERA. The shadow records it but
        // grants nothing, and the test goes on through the gallery.
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(rule.activity).lastRequestedPermission.requestedPermissions.toList())

        // A 2000-byte payload whose bytes count up from 0 and wrap as bytes.
        pick("clip.mp4", ByteArray(2000) { it.toByte() })
        waitFor("VIDEO")
        rule.onNodeWithText("VIEW TIME").assertDoesNotExist()
        tap("Ben")
        tapEnabled("Send to Ben")
        waitFor("Sent to Ben")
        val row = backend.stand.snaps().single()
        // Video rows have no view time: the JSON null reads as null through s().
        assertEquals(listOf(backend.me, ben, "video", null), listOf(row.s("sender"), row.s("receiver"), row.s("media_type"), row.s("view_seconds")))
        // The stored object is the 2000 picked bytes, so the video is uploaded as picked.
        assertEquals(2000, backend.stand.objectBytes("snaps", row.s("storage_path")!!)!!.size)

        openCamera()
        // A pick of 30,000,001 bytes, just over 30 MB counted as 30,000,000 bytes, is refused with
        // the size message.
        pick("long.mp4", ByteArray(30_000_001))
        waitFor("That video is too big to send. Pick one under 30 MB.")
    }

    /**
     * Filter, flash and Stay are chosen on the camera. A note follows, with a text that is moved
     * and edited, a text that is deleted and a stroke that is undone, and all of it is checked in
     * the uploaded JPEG.
     */
    @Test
    fun cameraNoteIsWrittenDrawnAndSentToStay() {
        val ben = backend.account("ben@hush.test", "Ben")
        rule.start()
        // Granted before the camera opens, so no request is made and the filter row appears.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        openCamera()
        waitFor("Dog")
        // The thumbnails differ only by what FilterRenderer draws over the same sample face.
        val screen = Bitmap.createBitmap(411, 891, Bitmap.Config.ARGB_8888).also { rule.activity.window.decorView.draw(android.graphics.Canvas(it)) }
        // Copies a 56 x 56 block from the screen capture, starting 10 px right of a label's left
        // edge and at its top. Equal lists would mean both thumbnails drew the same thing.
        fun thumb(node: String) = rule.onNodeWithText(node).fetchSemanticsNode().boundsInRoot.let { b ->
            IntArray(56 * 56).also { screen.getPixels(it, 0, 56, b.left.toInt() + 10, b.top.toInt(), 56, 56) }.toList()
        }
        assertNotEquals(thumb("Dog"), thumb("Cat"))
        tap("Dog")
        // Dog, flash on and Stay are chosen on the camera before the note editor opens.
        rule.onNodeWithText("Dog").assertIsSelected()
        tap("Flash off")
        waitFor("Flash on")
        tap("Stay")
        tap("Write or draw a note")

        // Artboard: 411 x 731 px from y = 10; the note renders at 1080 x 1920.
        waitFor("Next")
        // Next stays off while the note is empty and turns on once a text is done.
        rule.onNodeWithText("Next").assertIsNotEnabled()
        swatch(2).performClick() // pink note
        // Tapping the artboard at (205, 375) starts a text box there; in the 900 x 1600 output
        // that is about (449, 799), since 205 x 2.19 ≈ 449 and (375 - 10) x 2.19 ≈ 799.
        rule.onRoot().performTouchInput { click(Offset(205f, 375f)) }
        rule.onNode(hasSetTextAction()).performTextInput("Hi")
        // 6 + 2 skips the first six swatches to reach the text colour in the next set.
        swatch(6 + 2).performClick() // yellow text
        tap("Text size 3")
        tap("Done")
        rule.onNodeWithText("Next").assertIsEnabled()
        // Drags the text 250 px up, from screen y 375 to 125, so it lands near output y (125 - 10)
        // x 2.19 ≈ 252. That is inside the block yellow(170) counts and away from the block
        // yellow(720) counts around 799.
        rule.onNodeWithText("Hi").performTouchInput { swipe(center, center + Offset(0f, -250f), 400) }
        // An edited text opens with its edit the next time it is tapped.
        tap("Hi")
        rule.onNode(hasSetTextAction()).performTextReplacement("Hey")
        tap("Done")
        // Opening "Hey" and closing it with Done, without an edit, keeps the text as it is.
        tap("Hey")
        tap("Done")
        waitFor("Hey")
        tap("Add text")
        // A second text at (205, 600), lower than the first.
        rule.onRoot().performTouchInput { click(Offset(205f, 600f)) }
        rule.onNode(hasSetTextAction()).performTextInput("Yo")
        tap("Done")
        tap("Yo")
        // Emptying a text and pressing Done removes it: no "Yo" node remains.
        rule.onNode(hasSetTextAction()).performTextReplacement("")
        tap("Done")
        rule.onNodeWithText("Yo").assertDoesNotExist()
        tap("Draw")
        swatch(3).performClick() // red
        tap("Brush size 3")
        // Two red strokes cross the artboard, at screen y 700 and then y 200; Undo takes back the
        // later one.
        rule.onRoot().performTouchInput { swipe(Offset(60f, 700f), Offset(350f, 700f), 300) }
        rule.onRoot().performTouchInput { swipe(Offset(60f, 200f), Offset(350f, 200f), 300) }
        tap("Undo")
        tap("Next")

        waitFor("SEND TO")
        // The Stay chosen on the camera is already selected on the send step.
        rule.onNode(hasText("Stay", substring = true) and hasClickAction()).assertIsSelected()
        tap("Ben")
        tapEnabled("Send to Ben")
        waitFor("Sent to Ben")
        val row = backend.stand.snaps().single()
        // A stay photo row has no view time and allows saving.
        assertEquals(listOf(ben, "stay", "photo", null, "true"), listOf(row.s("receiver"), row.s("mode"), row.s("media_type"), row.s("view_seconds"), row.s("allow_save")))
        // Rendered at 1080 x 1920, then scaled to 900 x 1600 for sending: 1 px on screen is 2.19 px.
        val jpeg = uploaded(row)
        assertEquals(listOf(900, 1600), listOf(jpeg.width, jpeg.height))
        // The corner (5, 5) is the pink note background.
        assertTrue(near(jpeg.getPixel(5, 5), 0xFF, 0x9E, 0xBB))
        // The kept stroke at screen y 700 maps to output y (700 - 10) x 2.19 ≈ 1511, so (450,
        // 1510) is red.
        assertTrue(near(jpeg.getPixel(450, 1510), 0xE5, 0x39, 0x4F))
        // The undone stroke would have been at (200 - 10) x 2.19 ≈ 416, so (450, 416) is still
        // pink.
        assertTrue(near(jpeg.getPixel(450, 416), 0xFF, 0x9E, 0xBB))
        // Counts yellow pixels in the 160 x 160 block from x 370 to 529 and from y0 to y0 + 159,
        // centred on the text's output x of about 449.
        fun yellow(y0: Int) = (y0 until y0 + 160).sumOf { y -> (370 until 530).count { x -> near(jpeg.getPixel(x, y), 0xFF, 0xD4, 0) } }
        assertTrue(yellow(170) > 300)
        // No yellow is left where the text started.
        assertEquals(0, yellow(720))
    }

    /**
     * A large JPEG with a rotation tag is picked from the gallery and sent to two accounts with a
     * view time, the save option and a caption, after a first send fails offline.
     */
    @Test
    fun pickedPhotoIsMadeUprightSmallerAndSentWithItsOptionsAfterAFailure() {
        val ben = backend.account("ben@hush.test", "Ben")
        val cleo = backend.account("cleo@hush.test", "Cleo")
        rule.start()
        // 3200 x 1600, red left and blue right, stored turned: EXIF says rotate 90.
        val big = Bitmap.createBitmap(3200, 1600, Bitmap.Config.ARGB_8888).apply {
            android.graphics.Canvas(this).apply { drawColor(Color.BLUE); drawRect(0f, 0f, 1600f, 1600f, android.graphics.Paint().apply { color = Color.RED }) }
        }
        // Written as JPEG at quality 90 in the cache dir. The orientation tag is then added to
        // that file, so the picked bytes carry it.
        val file = File(rule.activity.cacheDir, "big.jpg").apply { outputStream().use { big.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
        ExifInterface(file).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        openCamera()
        pick("big.jpg", file.readBytes())
        tapEnabled("Next")

        waitFor("VIEW TIME")
        // 5 s view time, saving allowed, and a 250-character caption.
        tap("5 s")
        rule.onNodeWithText("Let them save it to their vault", substring = true).performClick()
        rule.onNode(hasSetTextAction()).performTextInput("x".repeat(250))
        tap("Ben")
        tap("Cleo")
        // The port is kept so the backend can come back at the same address; sending while it is
        // stopped shows the error.
        val port = backend.stand.port
        backend.stand.stop()
        tapEnabled("Send to 2 friends")
        waitFor("Couldn't send. Check your internet and try again.")
        backend.stand.start(port)
        // A connection kept from before the outage can fail the next try too: each failure leaves
        // the message and Send to try again.
        rule.waitUntil(WAIT) {
            val sent = rule.onAllNodes(hasText("Sent to Ben, Cleo")).fetchSemanticsNodes().isNotEmpty()
            val send = rule.onNodeWithText("Send to 2 friends")
            // Taps Send again only while nothing is sent and the button is enabled. runCatching
            // turns the failing enabled assertion into false instead of ending the wait.
            if (!sent && runCatching { send.assertIsEnabled() }.isSuccess) send.performClick()
            sent
        }
        // Both rows show the sent status.
        rule.waitUntil(WAIT) { rule.onAllNodes(hasText("Sent · just now")).fetchSemanticsNodes().size == 2 }

        val rows = backend.stand.snaps()
        assertEquals(setOf(ben, cleo), rows.map { it.s("receiver") }.toSet())
        // One stored object per recipient's row.
        assertEquals(2, backend.stand.objectPaths("snaps").size)
        for (row in rows) {
            // Mode is vanish, the view time reads as "5", and the caption is cut from 250 to 200
            // characters.
            assertEquals(listOf("vanish", "5", "true", "x".repeat(200)), listOf(row.s("mode"), row.s("view_seconds"), row.s("allow_save"), row.s("caption")))
            val jpeg = uploaded(row)
            // Turning 3200 x 1600 by 90 degrees gives 1600 x 3200, which at 1600 high is 800 x
            // 1600.
            assertEquals(listOf(800, 1600), listOf(jpeg.width, jpeg.height))
            // After the turn, the red left half is on top, so (400, 200) is red and (400, 1400) is
            // blue.
            assertTrue(near(jpeg.getPixel(400, 200), 255, 0, 0) && near(jpeg.getPixel(400, 1400), 0, 0, 255))
        }

        // A photo that can't be read says so in the editor.
        openCamera()
        // 100 zero bytes are not a decodable photo.
        pick("broken.jpg", ByteArray(100))
        waitFor("Couldn't open that photo.")
        rule.onNodeWithText("Next").assertIsNotEnabled()
    }
}

/** The gallery's content provider: the type of each picked item, told by its name. */
class Gallery : ContentProvider() {
    override fun onCreate() = true
    /**
     * Only the path's ending decides: .mp4 is a video, and anything else is a JPEG.
     */
    override fun getType(uri: Uri) = if (uri.path!!.endsWith(".mp4")) "video/mp4" else "image/jpeg"
    /**
     * The other operations return null or 0, as for nothing found or changed.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
}
