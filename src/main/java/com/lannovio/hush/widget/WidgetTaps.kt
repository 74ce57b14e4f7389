package com.lannovio.hush.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.lannovio.hush.HushApp
import com.lannovio.hush.data.LocalSnap

/**
 * The tap-to-reveal state machine for the widgets.
 */
object WidgetTaps {

    const val TAP_WINDOW_MS = 1_500L

    /** A widget was tapped: count it, or — if it's already revealed — hide it again. */
    suspend fun onTap(context: Context, id: Int) {
        val store = WidgetStore(context)
        val runtime = store.runtime(id)
        val now = System.currentTimeMillis()

        // A tap on a widget that is already revealed hides it rather than counting toward a new
        // combo.
        if (runtime.revealUntil > now) {
            hide(context, id)
            return
        }

        // Taps older than the window are dropped and this tap is appended. For example, with 3
        // taps needed, taps at 0 ms and 1000 ms plus one now at 1400 ms reveal, but at 1600 ms the
        // first has expired.
        val recent = runtime.tapTimes.filter { now - it < TAP_WINDOW_MS } + now
        val config = store.config(id)
        if (recent.size < config.taps) {
            // keep waiting for the rest of the combo
            store.saveRuntime(id, runtime.copy(tapTimes = recent))
            return
        }

        val container = (context.applicationContext as HushApp).container
        val snap = pickSnap(container.localSnaps.snaps.value, config)
        // Only vanish photos use their own viewSeconds; videos and normal snaps use the widget's
        // hideAfter.
        val seconds = snap?.viewSeconds?.takeIf { snap.isVanish && !snap.isVideo }
            ?: config.hideAfter

        // with no snap to show, reveal for a fixed 4 s; a timer of 0 keeps the snap up until tapped again
        val until = when {
            snap == null -> now + 4_000L
            seconds == 0 -> Long.MAX_VALUE
            else -> now + seconds * 1000L
        }
        store.saveRuntime(id, WidgetRuntime(revealUntil = until, revealSnapId = snap?.id))
        WidgetRenderer.render(context, id)

        // unopened normal snaps are marked viewed the moment they're shown
        if (snap != null && !snap.isVanish && !snap.isOpened) {
            container.inboxRepository.markViewed(snap)
        }
        // An endless reveal gets no alarm, and an earlier reveal's alarm is cancelled, so only a tap
        // hides it.
        if (until != Long.MAX_VALUE) scheduleHide(context, id, until)
        else context.getSystemService(AlarmManager::class.java).cancel(hideIntent(context, id))
    }

    /** Hide an open widget and clear the tap state. */
    suspend fun hide(context: Context, id: Int) {
        val store = WidgetStore(context)
        val runtime = store.runtime(id)
        // A revealUntil of 0 means nothing is shown, so a hide alarm arriving after a tap already
        // hid the widget does nothing.
        if (runtime.revealUntil == 0L) return

        store.saveRuntime(id, WidgetRuntime())
        WidgetRenderer.render(context, id)

        val container = (context.applicationContext as HushApp).container
        val snap = runtime.revealSnapId?.let { container.localSnaps.get(it) }
        // a vanish photo is marked viewed once it has been hidden
        if (snap != null && snap.isVanish && !snap.isVideo) container.inboxRepository.markViewed(snap)
    }

    /**
     * The snap a widget should show: the oldest unopened one from the widget's source, else the
     * most recent non-vanish one from that source.
     */
    fun pickSnap(all: List<LocalSnap>, config: WidgetConfig): LocalSnap? {
        val candidates = all.filter { it.onWidget && (config.source == SOURCE_ANYONE || it.senderId == config.source) }
        val unopened = candidates.filter { !it.isOpened }
        // Opened vanish snaps are excluded from the fallback, so they are never shown again.
        return unopened.minByOrNull { it.receivedAt }
            ?: candidates.filter { !it.isVanish }.maxByOrNull { it.receivedAt }
    }

    /** is anything waiting that should put a badge on the face? same filter, minus the fallbacks. */
    fun hasWaiting(all: List<LocalSnap>, config: WidgetConfig): Boolean =
        all.any {
            !it.isOpened && it.onWidget &&
                (config.source == SOURCE_ANYONE || it.senderId == config.source)
        }

    // Inexact one-second window; per-widget request codes keep two widgets from replacing each other's hide.

    private fun scheduleHide(context: Context, id: Int, at: Long) {
        context.getSystemService(AlarmManager::class.java)
            .setWindow(AlarmManager.RTC, at, 1_000L, hideIntent(context, id))
    }

    private fun hideIntent(context: Context, id: Int): PendingIntent {
        val intent = Intent(context, providerClassOf(context, id))
            .setAction(HushWidgetProvider.ACTION_HIDE)
            .setData(Uri.parse("hush://widget/$id/hide")) // unique data → no PendingIntent merging
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        // The same request code and data mean a new hide alarm for this widget replaces its
        // earlier one.
        return PendingIntent.getBroadcast(
            context, id, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /** the placed [Disguise]'s provider, for the hide alarm's target; the clock if it can't be resolved */
    fun providerClassOf(context: Context, id: Int): Class<out HushWidgetProvider> {
        val name = AppWidgetManager.getInstance(context).getAppWidgetInfo(id)?.provider?.className
        return name?.let { Disguise.ofProvider(it) }?.providerClass ?: ClockWidget::class.java
    }
}
