/*
 * Turns an item-based key function into an index-based one for lazy-list items.
 */
package com.lannovio.hush.ui.vault

internal class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Compose requires the returned keys to be unique across the list.
        return key(items[index])
    }
}
