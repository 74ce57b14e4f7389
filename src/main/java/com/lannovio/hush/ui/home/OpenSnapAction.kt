/*
 * A click handler that passes the captured row's open snap id to the callback.
 */
package com.lannovio.hush.ui.home

internal class OpenSnapAction(
    private val onOpenSnap: (String?) -> Unit,
    private val row: FriendRowState,
) : () -> Unit {
    override fun invoke() {
        onOpenSnap(row.openSnapId)
    }
}
