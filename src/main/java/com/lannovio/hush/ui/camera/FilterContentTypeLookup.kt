package com.lannovio.hush.ui.camera

import com.lannovio.hush.ui.camera.filters.Filter

/**
 * Maps a list index to the content type of the filter at that index.
 */
internal class FilterContentTypeLookup(
    private val contentType: (Filter) -> Any?,
    private val items: List<Filter>,
) : (Int) -> Any? {
    /**
     * The index must fall within items; an index past the end throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
