package com.lannovio.hush.widget

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract.Instances
import androidx.core.content.ContextCompat
import java.text.DateFormat
import java.util.Calendar
import java.util.Date

/** The phone's calendar, read for the calendar widget's face. */
object CalendarEvents {

    data class Event(val title: String, val time: String)

    /** The next event still to come or under way today, or null (also without the permission). */
    fun nextToday(context: Context): Event? {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) !=
            PackageManager.PERMISSION_GRANTED
        ) return null
        val now = System.currentTimeMillis()
        val endOfDay = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, 23); set(Calendar.MINUTE, 59); set(Calendar.SECOND, 59)
        }.timeInMillis
        val uri = Instances.CONTENT_URI.buildUpon()
            .also { ContentUris.appendId(it, now); ContentUris.appendId(it, endOfDay) }.build()
        return runCatching {
            context.contentResolver.query(
                uri, arrayOf(Instances.TITLE, Instances.BEGIN, Instances.ALL_DAY), null, null, "${Instances.BEGIN} ASC",
            )?.use { c ->
                if (!c.moveToFirst()) null
                else Event(
                    title = c.getString(0) ?: "(No title)",
                    time = if (c.getInt(2) == 1) "All day" else DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(c.getLong(1))),
                )
            }
        }.getOrNull()
    }
}
