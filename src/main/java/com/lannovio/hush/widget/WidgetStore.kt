/*
 * Keeps each widget's config, tap/reveal runtime and last weather in one private SharedPreferences
 * file, with every key prefixed by the widget id and a dot. Reads fill in defaults for absent
 * keys, and remove deletes all keys of one id. WidgetRenderer creates a store on each render,
 * reads config and runtime, and writes runtime back when a reveal expires.
 */
package com.lannovio.hush.widget

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/** Per-instance persistence for all Hush widgets — small key/value state only. */
class WidgetStore(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("hush_widgets", Context.MODE_PRIVATE)

    /**
     * Defaults apply key by key, so a widget never configured reads taps 3, hideAfter 10, hint on,
     * events off, plus the fallback city and coordinates.
     */
    fun config(id: Int): WidgetConfig {
        return WidgetConfig(
            source = prefs.getString("$id.source", SOURCE_ANYONE) ?: SOURCE_ANYONE,
            taps = prefs.getInt("$id.taps", 3),
            hideAfter = prefs.getInt("$id.hideAfter", 10),
            hint = prefs.getBoolean("$id.hint", true),
            showEvents = prefs.getBoolean("$id.showEvents", false),
            city = prefs.getString("$id.city", "Chennai") ?: "Chennai",
            lat = prefs.getFloat("$id.lat", 13.0827f).toDouble(),
            lon = prefs.getFloat("$id.lon", 80.2707f).toDouble()
        )
    }

    fun saveConfig(id: Int, c: WidgetConfig) {
        prefs.edit {
            putString("$id.source", c.source)
            putInt("$id.taps", c.taps)
            putInt("$id.hideAfter", c.hideAfter)
            putBoolean("$id.hint", c.hint)
            putBoolean("$id.showEvents", c.showEvents)
            putString("$id.city", c.city)
            // Coordinates are stored as Float, so config returns the widened float, not the exact
            // double that was saved.
            putFloat("$id.lat", c.lat.toFloat())
            putFloat("$id.lon", c.lon.toFloat())
        }
    }

    fun runtime(id: Int): WidgetRuntime {
        // Tap times are one comma-joined string. An empty string splits to a single blank entry
        // that toLongOrNull drops, giving an empty list, and any malformed entry is skipped the
        // same way.
        val times = prefs.getString("$id.taps.times", "")
            .orEmpty()
            .split(',')
            .mapNotNull { it.toLongOrNull() }
        val until = prefs.getLong("$id.revealUntil", 0)
        return WidgetRuntime(times, until, prefs.getString("$id.revealSnap", null))
    }

    fun saveRuntime(id: Int, r: WidgetRuntime) {
        // commit: the reveal state is written synchronously so it is on disk right away.
        prefs.edit(commit = true) {
            putString("$id.taps.times", r.tapTimes.joinToString(","))
            putLong("$id.revealUntil", r.revealUntil)
            // Writing a null snap id through putString removes the key, so runtime reads it back
            // as null.
            putString("$id.revealSnap", r.revealSnapId)
        }
    }

    fun weather(id: Int): WeatherNow? {
        // The temp key alone decides whether weather exists. The other fields fall back to their
        // defaults if absent.
        if (!prefs.contains("$id.w.temp")) return null
        return WeatherNow(
            temp = prefs.getInt("$id.w.temp", 0),
            code = prefs.getInt("$id.w.code", 2),
            high = prefs.getInt("$id.w.high", 0),
            low = prefs.getInt("$id.w.low", 0),
            updatedAt = prefs.getLong("$id.w.at", 0)
        )
    }

    fun saveWeather(id: Int, w: WeatherNow) {
        prefs.edit {
            putInt("$id.w.temp", w.temp)
            putInt("$id.w.code", w.code)
            putInt("$id.w.high", w.high)
            putInt("$id.w.low", w.low)
            putLong("$id.w.at", w.updatedAt)
        }
    }

    fun remove(id: Int) {
        // The trailing dot in the prefix stops id 1 from also matching the keys of id 12.
        prefs.edit { prefs.all.keys.filter { it.startsWith("$id.") }.forEach { remove(it) } }
    }
}

/**
 * Source value that watches every sender. It is also the default source when none is stored.
 */
const val SOURCE_ANYONE = "anyone"
