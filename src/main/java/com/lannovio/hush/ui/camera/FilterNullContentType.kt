package com.lannovio.hush.ui.camera

/**
 * Default content type of the filter list items: every item has none.
 */
internal object FilterNullContentType : (Any?) -> Any? {
    /**
     * Returning null for every item puts all list items under one shared content type.
     */
    override fun invoke(item: Any?): Any? = null
}
