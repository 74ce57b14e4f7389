/*
 * Adds one chip per (id, label) pair to a lazy list; a chip is selected when the shared filter
 * equals its id, and tapping it sets the filter to that id.
 */
package com.lannovio.hush.ui.vault

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class FilterChipItems(
    private val items: List<Pair<String, String>>,
    private val filter: MutableState<String?>,
) : (LazyListScope) -> Unit {
    /**
     * No key is given, so chips are tracked by position, and all chips share the null content
     * type.
     */
    override fun invoke(scope: LazyListScope) {
        scope.items(
            items = items,
            contentType = ItemsNullContentType,
        ) { (id, label) ->
            Chip(label, filter.value == id, remember(id) { FilterSelectAction(id, filter) })
        }
    }
}
