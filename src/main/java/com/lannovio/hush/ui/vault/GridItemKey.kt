/*
 * Turns an item-based key function into an index-based one for grid items.
 */
package com.lannovio.hush.ui.vault

internal class GridItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // An index outside items throws IndexOutOfBoundsException.
        return key(items[index])
    }
}
