// Stand-in for the phone's calendar provider (authority com.android.calendar) behind CalendarEvents:
// a ContentProvider holding the events a run gives it with [add], answering the
// `instances/when/<begin>/<end>` query with the events under way in that span, in the columns asked
// for and the sort order asked for. A run registers it (Robolectric.setupContentProvider).
package stubs.calendar

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CalendarContract.Instances

class CalendarStandIn : ContentProvider() {

    private class Event(val id: Long, val title: String?, val begin: Long, val end: Long, val allDay: Boolean)

    private val events = mutableListOf<Event>()

    /** An event on the calendar from [begin] to [end] (epoch millis). */
    fun add(title: String?, begin: Long, end: Long, allDay: Boolean = false) = synchronized(events) {
        events += Event(events.size + 1L, title, begin, end, allDay)
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val path = uri.pathSegments
        if (path.size != 4 || path[0] != "instances" || path[1] != "when") return null
        val from = path[2].toLong()
        val to = path[3].toLong()
        val columns = projection ?: arrayOf(Instances._ID, Instances.EVENT_ID, Instances.TITLE, Instances.BEGIN, Instances.END, Instances.ALL_DAY)
        fun Event.value(column: String): Any? = when (column) {
            Instances._ID, Instances.EVENT_ID -> id
            Instances.TITLE -> title
            Instances.BEGIN -> begin
            Instances.END -> end
            Instances.ALL_DAY -> if (allDay) 1 else 0
            else -> null
        }
        var found = synchronized(events) { events.filter { it.begin <= to && it.end >= from } }
        sortOrder?.split(' ')?.filter { it.isNotBlank() }?.let { order ->
            found = found.sortedWith(compareBy { it.value(order[0]) as Comparable<*>? })
            if (order.getOrNull(1).equals("DESC", ignoreCase = true)) found = found.reversed()
        }
        return MatrixCursor(columns).apply { found.forEach { e -> addRow(columns.map { e.value(it) }) } }
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
