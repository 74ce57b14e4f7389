package com.lannovio.hush.ui.camera

import com.lannovio.hush.ui.camera.filters.Filter

/**
 * Click action of a filter thumbnail: reports [filter] as the new selection.
 */
internal class FilterSelectAction(
    private val onSelect: (Filter) -> Unit,
    private val filter: Filter,
) : () -> Unit {
    /**
     * Reports the captured filter on every click, even when it is already the selected one.
     */
    override fun invoke() {
        onSelect(filter)
    }
}
