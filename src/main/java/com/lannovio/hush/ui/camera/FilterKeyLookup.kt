package com.lannovio.hush.ui.camera

import com.lannovio.hush.ui.camera.filters.Filter

/**
 * Maps a list index to the key of the filter at that index.
 */
internal class FilterKeyLookup(
    private val key: (Filter) -> Any?,
    private val items: List<Filter>,
) : (Int) -> Any? {
    /**
     * The index must fall within items; an index past the end throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
