package com.lannovio.hush.ui.vault

// Default content type for grid items: every item shares the null type.
internal object GridNullContentType : (Any?) -> Any? {
    /**
     * Null for every tile lets the grid reuse any tile's composition.
     */
    override fun invoke(item: Any?): Any? = null
}
