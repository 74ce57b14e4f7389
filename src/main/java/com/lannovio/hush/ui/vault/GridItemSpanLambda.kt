/*
 * Adapts an item-based span function to the index-based form that grids call, looking up the item
 * at the index.
 */
package com.lannovio.hush.ui.vault

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class GridItemSpanLambda(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // The scope is passed through unchanged, so span can read grid values such as maxLineSpan.
        return span(scope, items[index])
    }
}
