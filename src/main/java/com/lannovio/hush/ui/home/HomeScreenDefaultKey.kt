/*
 * A key function that ignores its argument and always returns null.
 */
package com.lannovio.hush.ui.home

object HomeScreenDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
