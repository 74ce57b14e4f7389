/*
 * A click callback bound to one vault item that passes that item to the open handler when invoked.
 */
package com.lannovio.hush.ui.vault

import com.lannovio.hush.data.VaultItem

internal class OpenItemAction(
    private val onOpen: (VaultItem) -> Unit,
    private val item: VaultItem,
) : () -> Unit {
    override fun invoke() {
        onOpen(item)
    }
}
