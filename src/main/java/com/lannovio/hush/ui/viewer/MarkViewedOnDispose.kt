package com.lannovio.hush.ui.viewer

import com.lannovio.hush.data.InboxRepository
import com.lannovio.hush.data.LocalSnap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import androidx.compose.runtime.DisposableEffectResult

/**
 * Marks the snap viewed once the viewer leaves composition.
 */
class MarkViewedOnDispose(
    private val scope: CoroutineScope,
    private val inbox: InboxRepository,
    private val snap: LocalSnap
) : DisposableEffectResult {
    /**
     * dispose cannot suspend, so the update is launched rather than awaited.
     */
    override fun dispose() {
        // NonCancellable so the update still runs while the screen's scope is being cancelled.
        scope.launch(NonCancellable) { markSnapViewed(inbox, snap) }
    }
}
