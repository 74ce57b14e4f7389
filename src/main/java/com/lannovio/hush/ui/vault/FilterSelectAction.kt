/*
 * A click callback that makes one id the active filter by writing it into the shared state.
 */
package com.lannovio.hush.ui.vault

import androidx.compose.runtime.MutableState

internal class FilterSelectAction(
    private val id: String,
    private val filter: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        filter.value = id
    }
}
