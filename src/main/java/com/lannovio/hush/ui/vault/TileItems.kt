/*
 * Adds one Tile per vault item to a lazy grid, passing each tile the vault store and a click
 * action that opens that item through onOpen.
 */
package com.lannovio.hush.ui.vault

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.remember
import com.lannovio.hush.data.VaultItem
import com.lannovio.hush.data.VaultStore

internal class TileItems(
    private val items: List<VaultItem>,
    private val vault: VaultStore,
    private val onOpen: (VaultItem) -> Unit,
) : (LazyGridScope) -> Unit {
    /**
     * No key is given, so tiles are tracked by position, and all tiles share the null content
     * type.
     */
    override fun invoke(scope: LazyGridScope) {
        scope.items(
            items = items,
            contentType = GridNullContentType,
        ) { item ->
            Tile(item, vault, remember(onOpen, item) { OpenItemAction(onOpen, item) })
        }
    }
}
