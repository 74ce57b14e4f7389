/*
 * Deletes one vault item's cached playback file when the Compose effect that returned this object
 * is disposed.
 */
package com.lannovio.hush.ui.vault

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.lannovio.hush.data.VaultItem
import java.io.File

internal class ClipCacheDisposer(
    private val context: Context,
    private val item: VaultItem,
) : DisposableEffectResult {
    override fun dispose() {
        // The path is rebuilt from the item id; if the file is already gone, delete returns false
        // and that result is ignored.
        val file = File(context.cacheDir, "vault_play_${item.id}.mp4")
        file.delete()
    }
}
