/*
 * A lazy-list item that shows the "All" chip, selected while the shared filter is null; tapping it
 * clears the filter.
 */
package com.lannovio.hush.ui.vault

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class FilterAllChip(
    private val filter: MutableState<String?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Id chips compare against non-null ids, so "All" and an id chip are never selected at the
        // same time.
        Chip("All", filter.value == null) {
            filter.value = null
        }
    }
}
