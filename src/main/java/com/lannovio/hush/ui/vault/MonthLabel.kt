/*
 * A grid cell composable that draws a month heading as muted, label-sized text with a little space
 * above it.
 */
package com.lannovio.hush.ui.vault

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lannovio.hush.ui.theme.Hush

internal class MonthLabel(
    private val month: String,
) : @Composable (LazyGridItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope) {
        // The month string is shown exactly as given; no formatting happens here.
        Text(
            month,
            Modifier.padding(top = 6.dp),
            color = Hush.muted,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
