package com.lannovio.hush.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Renders its widgets and routes their taps and hide alarms to [WidgetTaps]. */
abstract class HushWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        ids.forEach { WidgetRenderer.render(context, it) }
    }

    override fun onAppWidgetOptionsChanged(context: Context, manager: AppWidgetManager, id: Int, options: Bundle) {
        WidgetRenderer.render(context, id)
    }

    override fun onDeleted(context: Context, ids: IntArray) {
        val store = WidgetStore(context)
        ids.forEach {
            store.remove(it)
            WidgetRenderer.coverFile(context, it).delete()
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        when (intent.action) {
            ACTION_TAP -> later { WidgetTaps.onTap(context, id) }
            ACTION_HIDE -> later { WidgetTaps.hide(context, id) }
            else -> super.onReceive(context, intent)
        }
    }

    /** Keeps the broadcast alive until the work is done. */
    private fun later(work: suspend () -> Unit) {
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                work()
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        const val ACTION_TAP = "com.lannovio.hush.widget.TAP"
        const val ACTION_HIDE = "com.lannovio.hush.widget.HIDE"
    }
}

class ClockWidget : HushWidgetProvider()
class WeatherWidget : HushWidgetProvider()
class CalendarWidget : HushWidgetProvider()
class PhotoWidget : HushWidgetProvider()
