/*
 * Adapts an item-based content-type function to the index-based form by looking up the item at
 * that index.
 */
package com.lannovio.hush.ui.vault

internal class GridContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
