package com.lannovio.hush

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.util.SizeF
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.WorkManagerTestInitHelper
import com.lannovio.hush.widget.Disguise
import com.lannovio.hush.widget.PhotoWidget
import com.lannovio.hush.widget.WidgetConfig
import com.lannovio.hush.widget.WidgetConfigActivity
import com.lannovio.hush.widget.WidgetRenderer
import com.lannovio.hush.widget.WidgetStore
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.util.ReflectionHelpers
import stubs.calendar.CalendarStandIn
import stubs.weather.WeatherStandIn

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w411dp-h891dp")
class WidgetsTest {
    @get:Rule(order = 0)
    val backend = TestBackend(signedInAs = "ada@hush.test")

    // Effects wait in the rule's standard dispatcher's queue (see createStartOnUseRule), and so would
    // a scroll: the screen is tall enough that no setting needs scrolling to.
    @get:Rule(order = 1)
    val rule = createStartOnUseRule()

    private val app get() = ApplicationProvider.getApplicationContext<HushApp>()
    private val manager get() = AppWidgetManager.getInstance(app)
    private var nextId = 100

    /** Places a widget of [disguise] on the home screen, as the launcher would; returns its id. */
    private fun place(disguise: Disguise): Int = nextId++.also { id ->
        shadowOf(manager).addBoundWidget(id, AppWidgetProviderInfo().apply { provider = ComponentName(app, disguise.providerClass) })
    }

    /** Home's avatar, then Settings' Widgets. */
    private fun openWidgetsScreen() {
        val avatar = SemanticsMatcher("settings") { it.config.getOrNull(SemanticsActions.OnClick)?.label == "Settings" }
        rule.waitForNode(avatar).performClick()
        clickWidgets()
    }

    /** Settings' Widgets button, once Settings shows it (the Widgets screen's title is no button). */
    private fun clickWidgets() {
        val button = hasText("Widgets") and hasClickAction()
        rule.waitForNode(button).performScrollTo().performClick()
    }

    @Test
    fun widgetsScreenCountsPlacedWidgetsPinsAndOpensTheirSettings() {
        val clocks = listOf(place(Disguise.CLOCK), place(Disguise.CLOCK))
        place(Disguise.PHOTO)
        rule.start()
        openWidgetsScreen()
        rule.waitForText("2 on your home screen")
        rule.onNodeWithText("1 on your home screen").assertExists()
        assertEquals(2, rule.onAllNodes(hasText("Not on your home screen")).fetchSemanticsNodes().size)
        // No pinning here: the manual hint instead of the add buttons.
        rule.onNodeWithText("hold an empty spot", substring = true).assertExists()
        assertEquals(0, rule.onAllNodes(hasText("+ Add to home screen")).fetchSemanticsNodes().size)

        rule.onNodeWithText("Settings · Clock 2").performScrollTo().performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(WidgetConfigActivity::class.java.name, started.component?.className)
        assertEquals(clocks[1], started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))

        // Where the launcher takes pin requests: an add button per disguise, and no manual hint.
        rule.onNodeWithContentDescription("Back").performClick()
        shadowOf(manager).setRequestPinAppWidgetSupported(true)
        clickWidgets()
        rule.waitForText("+ Add to home screen")
        rule.onNodeWithText("hold an empty spot", substring = true).assertDoesNotExist()
        rule.onAllNodes(hasText("+ Add to home screen"))[2].performScrollTo().performClick()
        assertEquals(1, manager.getAppWidgetIds(ComponentName(app, Disguise.CALENDAR.providerClass)).size)
    }

    private fun face(id: Int): View = shadowOf(manager).getViewFor(id)
    private fun text(id: Int, view: Int) = face(id).findViewById<TextView>(view)?.text?.toString()
    private fun image(id: Int, view: Int) = face(id).findViewById<ImageView>(view)?.let { ReflectionHelpers.getField<Int>(it, "mResource") }

    /** Taps the widget on the home screen and waits until the tap is counted. */
    private fun tap(id: Int, times: Int = 1) = repeat(times) {
        val before = WidgetStore(app).runtime(id)
        face(id).performClick()
        rule.until { WidgetStore(app).runtime(id) != before }
    }

    private fun update(disguise: Disguise, id: Int) {
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(ComponentName(app, disguise.providerClass))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The app's inbox sync, off the main thread, until [snap] is in. The app's own syncs resume on
     * the main looper, and may hold the inbox until they do: the wait runs it. A sync that the
     * test's end cuts off fails quietly, not in the next test.
     */
    private fun receive(snap: String) {
        CoroutineScope(Dispatchers.IO).launch { runCatching { app.container.inboxRepository.sync() } }
        rule.until { app.container.localSnaps.get(snap) != null }
    }

    @Test
    fun quickTapsRevealTheSnapAndATapOrTheAlarmHidesIt() {
        val ben = backend.account("ben@hush.test", "Ben")
        rule.start()
        rule.waitForText("Ben")
        val id = place(Disguise.CLOCK)
        update(Disguise.CLOCK, id)
        assertEquals(R.drawable.dot_light, image(id, R.id.hint))
        val other = place(Disguise.CLOCK) // watches someone else
        WidgetStore(app).saveConfig(other, WidgetConfig(source = backend.account("cy@hush.test", "Cy")))
        update(Disguise.CLOCK, other)

        // Nothing waiting: the taps show the nothing face; a tap hides it.
        tap(id, 3)
        rule.until { text(id, R.id.nothing_sub) == "No snaps waiting" }
        tap(id)
        rule.until { face(id).findViewById<View>(R.id.nothing_sub) == null }

        // A vanish photo: the hint, two taps are not enough, the third reveals it with its countdown.
        val vanish = backend.stand.sendSnap(ben, backend.me, byteArrayOf(1, 2, 3), mode = "vanish", viewSeconds = 5)
        receive(vanish)
        rule.until { image(id, R.id.hint) == R.drawable.dot_yellow }
        tap(other, 3)
        rule.until { text(other, R.id.nothing_sub) == "No snaps waiting" }
        tap(other)
        rule.until { image(other, R.id.hint) == R.drawable.dot_light }
        tap(id, 2)
        assertEquals(null, face(id).findViewById<View>(R.id.pill))
        tap(id)
        rule.until { text(id, R.id.pill) == "Vanishes" }
        assertEquals(View.VISIBLE, face(id).findViewById<View>(R.id.countdown).visibility)
        assertEquals("Ben · just now", text(id, R.id.from))

        // Its hide alarm, set last thing after the reveal, hides it, and it has vanished.
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val hideAt = WidgetStore(app).runtime(id).revealUntil
        rule.until { alarms.scheduledAlarms.any { it.triggerAtMs == hideAt } }
        alarms.fireAlarm(alarms.scheduledAlarms.single { it.triggerAtMs == hideAt })
        rule.until { app.container.localSnaps.get(vanish) == null && face(id).findViewById<View>(R.id.pill) == null }
        rule.until { backend.stand.snaps().single { it["id"]!!.jsonPrimitive.content == vanish }["status"]!!.jsonPrimitive.content == "opened" }
        tap(id, 3)
        rule.until { text(id, R.id.nothing_sub)?.startsWith("Last snap vanished at") == true }
        tap(id)

        // A stay snap shown is marked viewed; a tap hides it.
        val stay = backend.stand.sendSnap(ben, backend.me, byteArrayOf(4, 5, 6), mode = "stay", viewSeconds = null)
        receive(stay)
        tap(id, 3)
        rule.until { text(id, R.id.pill) == "Stays" }
        rule.until { app.container.localSnaps.get(stay)?.isOpened == true }
        tap(id)
        rule.until { image(id, R.id.hint) == R.drawable.dot_light }
    }

    private fun configure(id: Int) =
        Robolectric.buildActivity(WidgetConfigActivity::class.java, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup()

    /** Save on the settings screen: it returns RESULT_OK for the widget and is gone. */
    private fun save(config: ActivityController<WidgetConfigActivity>, id: Int) {
        rule.onNodeWithText("Save").performScrollTo().performClick()
        assertTrue(config.get().isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(config.get()).resultCode)
        assertEquals(id, shadowOf(config.get()).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        config.pause().stop().destroy()
    }

    private fun choose(text: String) = rule.onNode(hasText(text) and isSelectable()).performScrollTo().performClick()

    /** The face as the launcher shows it at a wide size (Robolectric's host applies the smallest). */
    private fun wideFace(id: Int): View {
        val info = ReflectionHelpers.getField<Map<Int, Any>>(shadowOf(manager), "widgetInfos").getValue(id)
        return ReflectionHelpers.getField<RemoteViews>(info, "lastRemoteViews").apply(app, FrameLayout(app), null, SizeF(250f, 110f))
    }

    @Test
    fun settingsAreSavedAndTheWeatherWidgetShowsTheServiceReading() {
        val bare = Robolectric.buildActivity(WidgetConfigActivity::class.java).setup().get()
        assertTrue(bare.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(bare).resultCode)

        // WorkManager outlives each test's app: this one's runs the work here.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val weather = WeatherStandIn()
        System.setProperty("hush.weather.url", weather.start())
        weather.reading(48.8566, 2.3522, temp = 21.4, code = 61, high = 24.6, low = 14.2)
        try {
            val ben = backend.account("ben@hush.test", "Ben")
            rule.start()
            rule.waitForText("Ben")
            val id = place(Disguise.WEATHER)
            val config = configure(id)
            rule.waitForText("Weather widget")
            // The default place as it was saved, not widened to double's digits.
            rule.onNodeWithText("13.0827").assertExists()
            rule.onNodeWithText("80.2707").assertExists()
            rule.waitForNode(hasText("Ben") and isSelectable())
            choose("Ben")
            choose("2")
            choose("30 s")
            rule.onNodeWithText("Hint").performScrollTo().performClick()
            rule.onNodeWithText("City").performScrollTo().performTextReplacement("Paris")
            rule.onNodeWithText("Latitude").performScrollTo().performTextReplacement("48.8566")
            rule.onNodeWithText("Longitude").performScrollTo().performTextReplacement("2.3522")
            save(config, id)
            assertEquals(WidgetConfig(ben, 2, 30, false, false, "Paris", 48.8566f.toDouble(), 2.3522f.toDouble()), WidgetStore(app).config(id))
            assertEquals("Paris", text(id, R.id.city))

            val work = WorkManager.getInstance(app)
            rule.until { work.getWorkInfosForUniqueWork("hush-weather-now").get().let { it.isNotEmpty() && it.all { w -> w.state == WorkInfo.State.SUCCEEDED } } }
            assertFalse(work.getWorkInfosForUniqueWork("hush-weather").get().single().state.isFinished)
            // Robolectric's host may land Save's own render after the worker's: a fresh one.
            update(Disguise.WEATHER, id)
            assertEquals("21", text(id, R.id.temp))
            assertEquals("Rain", text(id, R.id.cond))
            assertEquals(R.drawable.ic_weather_rain, image(id, R.id.icon))
            assertEquals("H 25° · L 14°", wideFace(id).findViewById<TextView>(R.id.hilo).text.toString())
        } finally {
            weather.stop()
            WorkManagerImpl.setDelegate(null)
        }
    }

    @Test
    fun calendarShowsTodaysNextEventAndPhotoItsCoverUntilDeleted() {
        val calendar = Robolectric.setupContentProvider(CalendarStandIn::class.java, "com.android.calendar")
        val now = System.currentTimeMillis()
        calendar.add("Dentist", now - 1_800_000, now + 1_800_000)
        calendar.add("Flight", now + 86_400_000 * 2, now + 86_400_000 * 2 + 3_600_000)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        rule.start()
        rule.waitForText("Your circle is empty")

        // Events off (the default): the calendar is not read.
        val day = place(Disguise.CALENDAR)
        update(Disguise.CALENDAR, day)
        assertEquals("No events", wideFace(day).findViewById<TextView>(R.id.ev_title).text.toString())
        val config = configure(day)
        rule.onNodeWithText("Show events").performScrollTo().performClick()
        save(config, day)
        assertEquals(View.VISIBLE, face(day).findViewById<View>(R.id.event_dot).visibility)
        assertEquals("Dentist", wideFace(day).findViewById<TextView>(R.id.ev_title).text.toString())
        assertEquals(DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(now - 1_800_000)),
            wideFace(day).findViewById<TextView>(R.id.ev_time).text.toString())

        // The photo disguise shows the default cover until one is chosen in its settings.
        val photo = place(Disguise.PHOTO)
        update(Disguise.PHOTO, photo)
        assertEquals(R.drawable.widget_cover_default, image(photo, R.id.cover))
        val picked = File(app.cacheDir, "beach.jpg").apply {
            outputStream().use { Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        val settings = configure(photo)
        rule.onNodeWithText("Choose cover photo").performScrollTo().performClick()
        val picker = shadowOf(settings.get())
        picker.receiveResult(picker.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        rule.until { WidgetRenderer.coverFile(app, photo).exists() }
        rule.onNodeWithText("Change cover photo").assertExists()
        choose("5 s")
        save(settings, photo)
        assertEquals(5, WidgetStore(app).config(photo).hideAfter)
        val cover = face(photo).findViewById<ImageView>(R.id.cover).drawable as BitmapDrawable
        assertEquals(800 to 400, cover.bitmap.width to cover.bitmap.height) // 1600 wide from PhotoProcessor, then sampled

        // Removed from the home screen: its settings and cover go with it.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(ComponentName(app, PhotoWidget::class.java))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, photo))
        rule.until { !WidgetRenderer.coverFile(app, photo).exists() }
        assertEquals(10, WidgetStore(app).config(photo).hideAfter)
        assertTrue(WidgetStore(app).config(day).showEvents)
    }
}
