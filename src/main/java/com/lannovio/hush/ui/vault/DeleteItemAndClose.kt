/*
 * Removes an item from the vault, then closes the screen only after the suspend delete returns.
 */
package com.lannovio.hush.ui.vault

import com.lannovio.hush.data.VaultItem
import com.lannovio.hush.data.VaultStore

internal suspend fun deleteItemAndClose(
    vault: VaultStore,
    item: VaultItem,
    onClose: () -> Unit,
) {
    // If delete throws, the exception propagates and onClose is never called.
    vault.delete(item.id)
    onClose()
}
