package com.lannovio.hush.ui.vault

// Default content type for list items: every item shares the null type.
internal object ItemsNullContentType : (Any?) -> Any? {
    /**
     * Because every item returns null, Compose may reuse any item's composition for any other.
     */
    override fun invoke(item: Any?): Any? = null
}
