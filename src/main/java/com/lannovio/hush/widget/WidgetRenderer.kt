/*
 * Draws each placed widget's face and pushes it to the AppWidgetManager. render loads the widget's
 * config and tap/reveal state from WidgetStore and clears an expired reveal. It then picks one of
 * three faces: the revealed snap with a countdown, a "nothing" face when the revealed snap id
 * matches no local snap, or the disguise layout for the widget's provider, built through sized.
 * Every face gets the same tap broadcast back to the widget's own provider. refreshAll runs render
 * over every widget id of every Disguise provider class.
 */
package com.lannovio.hush.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.SizeF
import android.view.View
import android.widget.RemoteViews
import com.lannovio.hush.HushApp
import com.lannovio.hush.R
import com.lannovio.hush.data.LocalSnap
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlin.math.max

/** Builds the RemoteViews for every placed Hush widget. */
object WidgetRenderer {

    /**
     * Cap in pixels on the longest bitmap side. decodeScaled lands at or above it by powers of
     * two, and videoFrame scales down to at most it, so the bitmaps put into RemoteViews stay
     * bounded.
     */
    private const val MAX_IMAGE_SIDE = 720

    /** Re-render every placed Hush widget in every disguise. */
    fun refreshAll(context: Context) {
        val manager = AppWidgetManager.getInstance(context)
        for (disguise in Disguise.entries) {
            val component = ComponentName(context, disguise.providerClass)
            // Ids are looked up per provider component, so only widgets whose provider class
            // belongs to some Disguise entry are rendered here.
            for (id in manager.getAppWidgetIds(component)) {
                render(context, id)
            }
        }
    }

    // Taps, alarms and store changes render on different threads: one at a time, so the face
    // applied last is drawn from the latest state.
    @Synchronized
    fun render(context: Context, appWidgetId: Int) {
        val manager = AppWidgetManager.getInstance(context)
        // An id with no widget info, or whose provider class maps to no Disguise, is skipped
        // without touching its current face.
        val info = manager.getAppWidgetInfo(appWidgetId) ?: return
        val disguise = Disguise.ofProvider(info.provider.className) ?: return
        val store = WidgetStore(context)
        val config = store.config(appWidgetId)
        var runtime = store.runtime(appWidgetId)
        val now = System.currentTimeMillis()

        // Reveal window passed — drop back to the disguise.
        if (runtime.revealUntil in 1..<now) {
            runtime = WidgetRuntime()
            store.saveRuntime(appWidgetId, runtime)
        }

        val app = context.applicationContext as HushApp
        // The list is read once here, so the reveal lookup and the waiting check below both see
        // the same snapshot.
        val snaps = app.container.localSnaps.snaps.value

        // Every face this widget shows routes its taps back to the widget's own provider.
        fun tappable(views: RemoteViews): RemoteViews {
            attachTap(context, appWidgetId, info.provider.className, views)
            return views
        }

        // A live reveal, including the Long.MAX_VALUE no-countdown case, uses one layout and does
        // not go through sized.
        val views = if (runtime.revealUntil > now) {
            // If the revealed snap is no longer in the list, the nothing face is shown until the
            // reveal window ends.
            val snap = snaps.firstOrNull { it.id == runtime.revealSnapId }
            tappable(
                if (snap != null) snapViews(context, snap, runtime.revealUntil, now)
                else nothingViews(context, config)
            )
        } else {
            // A hint wants your attention only if the watched source has something waiting.
            val hasWaiting = config.hint && WidgetTaps.hasWaiting(snaps, config)
            sized(context, appWidgetId) { square ->
                tappable(disguiseViews(context, appWidgetId, disguise, square, hasWaiting, config, store))
            }
        }
        // updateAppWidget replaces the whole face, so every face must carry its own tap intent,
        // which tappable adds.
        manager.updateAppWidget(appWidgetId, views)
    }

    /** A RemoteViews filling the widget at every size it can currently be. API 31+
     *  gets a declared size map; older launchers get one tier picked from the
     *  widget's options. */
    private fun sized(
        context: Context,
        appWidgetId: Int,
        build: (square: Boolean) -> RemoteViews
    ): RemoteViews {
        // The launcher picks among the three entries by the size it gives the widget. SQUARE and
        // BIG_SQUARE build the same square layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return RemoteViews(
                mapOf(
                    SQUARE to build(true),
                    RECT to build(false),
                    BIG_SQUARE to build(true)
                )
            )
        }
        val options = AppWidgetManager.getInstance(context).getAppWidgetOptions(appWidgetId)
        val width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
        // This uses the minimum width with the maximum height. A key missing from the options
        // bundle reads as 0, which then counts as square.
        val height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
        // Only a wide, short widget reads as "rect"; everything else is "square".
        val square = width < 250 || height >= width * 2 / 3
        return build(square)
    }

    /** Pick the disguise layout matching this widget's actual cell size; all the
     *  real data still comes from the local stores. */
    private fun disguiseViews(
        context: Context,
        appWidgetId: Int,
        disguise: Disguise,
        square: Boolean,
        hasWaiting: Boolean,
        config: WidgetConfig,
        store: WidgetStore
    ): RemoteViews {
        // PHOTO has a single layout at every size. The other disguises switch between square and
        // rect variants.
        val layout = when (disguise) {
            Disguise.CLOCK -> if (square) R.layout.widget_clock_square else R.layout.widget_clock_rect
            Disguise.WEATHER -> if (square) R.layout.widget_weather_square else R.layout.widget_weather_rect
            Disguise.CALENDAR -> if (square) R.layout.widget_calendar_square else R.layout.widget_calendar_rect
            Disguise.PHOTO -> R.layout.widget_photo
        }
        val views = RemoteViews(context.packageName, layout)

        // With something waiting, yellow picks dot_yellow over ring_yellow. Otherwise, light picks
        // dot_light over ring_white. Each disguise thus chooses its own pair of hint images.
        fun hint(yellow: Boolean, light: Boolean) {
            views.setImageViewResource(
                R.id.hint,
                if (hasWaiting) (if (yellow) R.drawable.dot_yellow else R.drawable.ring_yellow)
                else (if (light) R.drawable.dot_light else R.drawable.ring_white)
            )
        }

        when (disguise) {
            Disguise.CLOCK -> hint(yellow = true, light = true)
            Disguise.PHOTO -> {
                // Photo and calendar hide the hint view when nothing is waiting. Clock and weather
                // always show one of the hint images.
                views.setViewVisibility(R.id.hint, if (hasWaiting) View.VISIBLE else View.GONE)
                val cover = coverFile(context, appWidgetId)
                // A missing cover file, or one decodeScaled cannot decode (it returns null), falls
                // back to the default cover drawable.
                val bitmap = if (cover.exists()) decodeScaled(cover) else null
                if (bitmap != null) {
                    views.setImageViewBitmap(R.id.cover, bitmap)
                } else {
                    views.setImageViewResource(R.id.cover, R.drawable.widget_cover_default)
                }
            }
            Disguise.WEATHER -> {
                hint(yellow = false, light = false)
                val weather = store.weather(appWidgetId)
                views.setTextViewText(R.id.city, config.city)
                // Until weather is stored for this widget, placeholder text shows, and the icon
                // uses code 2, the same default WidgetStore gives a missing code.
                views.setTextViewText(R.id.temp, weather?.let { it.temp.toString() } ?: "--")
                views.setTextViewText(R.id.cond, weather?.let { Weather.describe(it.code) } ?: "Updating…")
                // Only the rect layout gets the high/low line. In the square layout it is left as
                // the layout defines it.
                if (!square) {
                    views.setTextViewText(R.id.hilo, weather?.let { "H ${it.high}° · L ${it.low}°" } ?: "")
                }
                views.setImageViewResource(R.id.icon, Weather.icon(weather?.code ?: 2))
                // A missing reading, or one older than two hours (7,200,000 ms), calls
                // WeatherWorker.runNow on each such render. This render still draws the stored or
                // placeholder values.
                if (weather == null || System.currentTimeMillis() - weather.updatedAt > 2 * 3600_000L) {
                    WeatherWorker.runNow(context)
                }
            }
            Disguise.CALENDAR -> {
                // The calendar is read only with showEvents on. Otherwise the event dot is hidden
                // and the rect layout shows the no-event text.
                val event = if (config.showEvents) CalendarEvents.nextToday(context) else null
                views.setViewVisibility(
                    R.id.event_dot,
                    if (event != null) View.VISIBLE else View.GONE
                )
                views.setViewVisibility(R.id.hint, if (hasWaiting) View.VISIBLE else View.GONE)
                if (!square) {
                    views.setTextViewText(R.id.ev_title, event?.title ?: "No events")
                    views.setTextViewText(R.id.ev_time, event?.time ?: "Enjoy your day")
                }
            }
        }
        return views
    }

    /** The revealed-snap face: thumbnail, sender, and a live countdown. */
    private fun snapViews(context: Context, snap: LocalSnap, until: Long, now: Long): RemoteViews {
        val app = context.applicationContext as HushApp
        val file = app.container.localSnaps.photoFile(snap)
        val views = RemoteViews(context.packageName, R.layout.widget_snap)
        (if (snap.isVideo) videoFrame(file) else decodeScaled(file))?.let {
            views.setImageViewBitmap(R.id.snap_image, it)
        }
        views.setTextViewText(R.id.pill, if (snap.isVideo) "Video" else if (snap.isVanish) "Vanishes" else "Stays")
        views.setTextViewText(R.id.from, "${snap.senderName} · ${ago(snap.receivedAt)}")
        views.setTextViewText(
            R.id.action,
            if (snap.isVideo) "watch in app"
            else context.getString(R.string.widget_tap_to_hide)
        )
        // Long.MAX_VALUE marks a reveal with no end, so the countdown is hidden instead of being
        // set from an overflowing base.
        if (until != Long.MAX_VALUE) {
            // The chronometer base is on the elapsedRealtime clock, so the wall-clock time left
            // (until - now) is added to it. For example, 10,000 ms left sets a base 10 s ahead,
            // which counts down to zero.
            views.setChronometer(
                R.id.countdown,
                until - now + SystemClock.elapsedRealtime(),
                null,
                true
            )
            views.setChronometerCountDown(R.id.countdown, true)
            views.setViewVisibility(R.id.countdown, View.VISIBLE)
        } else {
            views.setViewVisibility(R.id.countdown, View.GONE)
        }
        return views
    }

    /** Reveal face when there is no snap to show: when the last one vanished, if known. */
    private fun nothingViews(context: Context, config: WidgetConfig): RemoteViews {
        val app = context.applicationContext as HushApp
        val lastVanished = app.container.localSnaps.lastVanished
        // For SOURCE_ANYONE, the latest vanish time across all sources is shown. Otherwise only
        // the watched source's entry is used, and a missing entry gives "No snaps waiting".
        val last = if (config.source == SOURCE_ANYONE) lastVanished.values.maxOrNull()
        else lastVanished[config.source]
        return RemoteViews(context.packageName, R.layout.widget_nothing).apply {
            setTextViewText(
                R.id.nothing_sub,
                if (last != null) "Last snap vanished at ${
                    DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(last))
                }" else "No snaps waiting"
            )
        }
    }

    /** Attach the tap broadcast, sent to the widget's own provider. */
    private fun attachTap(
        context: Context,
        appWidgetId: Int,
        providerClassName: String,
        views: RemoteViews
    ) {
        // The per-widget data URI makes each widget's intent distinct under Intent.filterEquals,
        // and the request code is the id too. Together, FLAG_UPDATE_CURRENT refreshes only this
        // widget's PendingIntent.
        val intent = Intent()
            .setComponent(ComponentName(context, providerClassName))
            .setAction(HushWidgetProvider.ACTION_TAP)
            .setData(Uri.parse("hush://widget/$appWidgetId/tap"))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        val pending = PendingIntent.getBroadcast(
            context,
            appWidgetId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Each face layout passed here is expected to have a view with id root to receive the tap.
        views.setOnClickPendingIntent(R.id.root, pending)
    }

    /**
     * Per-widget cover path in app-private storage. disguiseViews reads it only for the photo
     * disguise.
     */
    fun coverFile(context: Context, appWidgetId: Int) =
        File(context.filesDir, "widget_cover_$appWidgetId.jpg")

    /** Decode at a power-of-two sample size so the longest side stays near MAX_IMAGE_SIDE. */
    private fun decodeScaled(file: File): Bitmap? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        var sample = 1
        // The sample doubles while the next halving still leaves the longest side at least
        // MAX_IMAGE_SIDE. For a 4000 px side, 2000 and 1000 pass but 500 does not, so sample 4
        // gives about 1000 px.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_IMAGE_SIDE) sample *= 2
        BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply {
            inSampleSize = sample
        })
    }.getOrNull()

    private fun videoFrame(file: File): Bitmap? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            // The frame at time 0 is requested with the retriever's default seek option.
            val frame = retriever.getFrameAtTime(0)
            // Downscale the first frame so its longest side is at most MAX_IMAGE_SIDE.
            frame?.let {
                // For example, a 1920x1080 frame gives ratio 0.375 and is scaled to 720x405.
                // Frames already within the cap are returned as they are.
                val ratio = MAX_IMAGE_SIDE / max(it.width, it.height).toFloat()
                if (ratio < 1f) Bitmap.createScaledBitmap(it, (it.width * ratio).toInt(), (it.height * ratio).toInt(), true)
                else it
            }
        } catch (e: Exception) {
            null
        } finally {
            // finally runs on success and on failure, so the retriever is released even when
            // setDataSource throws.
            retriever.release()
        }
    }

    /**
     * Size keys, in dp, for the size map built in sized on API 31+.
     */
    private val SQUARE = SizeF(110f, 110f)
    private val RECT = SizeF(250f, 110f)
    private val BIG_SQUARE = SizeF(250f, 250f)

    private fun ago(at: Long): String {
        // Whole minutes, truncated. For example, 90 min reads "1h ago" and 2000 min reads "1d
        // ago". A future timestamp gives negative minutes and reads "just now".
        val mins = (System.currentTimeMillis() - at) / 60_000
        return when {
            mins < 1 -> "just now"
            mins < 60 -> "${mins}m ago"
            mins < 1440 -> "${mins / 60}h ago"
            else -> "${mins / 1440}d ago"
        }
    }
}
