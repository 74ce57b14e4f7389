package com.lannovio.hush.ui.friends

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

/** Shows each emitted message in a snackbar. */
internal class SnackbarCollector(private val snackbar: SnackbarHostState) : FlowCollector<String> {
    /**
     * showSnackbar suspends until dismissal, so messages appear one after another, never
     * overlapping.
     */
    override suspend fun emit(value: String) {
        snackbar.showSnackbar(value)
    }
}
