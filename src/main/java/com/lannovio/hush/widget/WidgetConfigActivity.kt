/*
 * Configures one home-screen widget: the activity reads the widget id from the launching intent,
 * picks the disguise from the widget's provider class, and shows a Compose screen seeded with the
 * stored config and whether a cover file already exists. Picking a cover prepares the image
 * through the app's photo service and writes the bytes to the widget's cover file. Saving stores
 * the config, re-renders the widget, sets up weather work for weather disguises, and only then
 * reports success and closes.
 */
package com.lannovio.hush.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.lifecycleScope
import com.lannovio.hush.HushApp
import com.lannovio.hush.ui.theme.HushTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Configuration screen for a widget: lets you set the cover photo and the
 * disguise options. Writes go to [WidgetStore] and the widget re-renders on save.
 */
class WidgetConfigActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        val appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID,
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID
        // The canceled result is set first, so leaving the screen or finishing early tells the
        // host that widget setup did not complete.
        setResult(Activity.RESULT_CANCELED, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) { finish(); return }

        val store = WidgetStore(this)

        // The widget's provider class tells which disguise it uses.
        val info = AppWidgetManager.getInstance(this).getAppWidgetInfo(appWidgetId)
        // A missing widget info, missing provider, or a class name that ofProvider maps to null
        // all fall back to the clock disguise.
        val disguise = info?.provider?.className?.let { Disguise.ofProvider(it) } ?: Disguise.CLOCK

        setContent {
            HushTheme {
                val existing = store.config(appWidgetId)
                val hasCover = WidgetRenderer.coverFile(this, appWidgetId).exists()

                WidgetConfigScreen(
                    disguise = disguise,
                    existing = existing,
                    hasCover = hasCover,
                    onPickCover = { uri ->
                        lifecycleScope.launch {
                            runCatching {
                                // Only the file write is moved to the IO dispatcher, and the job
                                // is cancelled if the activity is destroyed.
                                val bytes = (application as HushApp).container.photos.prepare(uri)
                                withContext(Dispatchers.IO) {
                                    WidgetRenderer.coverFile(this@WidgetConfigActivity, appWidgetId).writeBytes(bytes)
                                }
                            }.onFailure { /* best-effort; a failed cover pick is ignored */ }
                        }
                    },
                    onSave = { cfg ->
                        store.saveConfig(appWidgetId, cfg)
                        WidgetRenderer.render(this, appWidgetId)
                        if (disguise == Disguise.WEATHER) {
                            // Other disguises start no weather work on save.
                            WeatherWorker.schedule(this)
                            WeatherWorker.runNow(this)
                        }
                        setResult(Activity.RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))
                        finish()
                    },
                )
            }
        }
    }
}
