/*
 * Draws one friend row of a lazy list, chosen by its index. Each call reads the current received
 * snaps and sent statuses from the two state holders, so the row recomposes when either of them
 * changes. It then passes them to friendRow, which supplies the status line, the highlight flag
 * and the snap to open on tap. The index must lie within the items list given at construction.
 */
package com.lannovio.hush.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lannovio.hush.data.FriendEntry
import com.lannovio.hush.data.LocalSnap
import com.lannovio.hush.data.SentStatus
import com.lannovio.hush.ui.components.Avatar
import com.lannovio.hush.ui.theme.Hush
import com.lannovio.hush.ui.theme.parseHex

class HomeScreenItemContent(
    private val items: List<FriendEntry>,
    private val onOpenSnap: (snapId: String?) -> Unit,
    private val received: State<List<LocalSnap>>,
    private val sent: State<Map<String, SentStatus>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Indexing throws if the lazy list's item count exceeds the size of this captured list.
        val friend = items[index]
        val row = friendRow(friend.friendId,
            received.value,
            sent.value)
        // Only rows with an unopened snap react to taps.
        val clickModifier = if (row.openSnapId != null) {
            // Remembered against both inputs, so the same click handler is reused until the
            // callback or the row state changes.
            val onClick = remember(onOpenSnap, row) { OpenSnapAction(onOpenSnap, row) }
            Modifier.clickable(onClickLabel = "View snap", onClick = onClick)
        } else {
            Modifier
        }
        Row(
            modifier = Modifier.fillMaxWidth().then(clickModifier).padding(vertical = 11.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(friend.initial, parseHex(friend.avatarColor))
            // The weight lets the text column take the width left over after the avatar and the
            // status square.
            Column(modifier = Modifier.weight(1f)) {
                Text(friend.displayName, style = MaterialTheme.typography.titleMedium)
                Text(
                    row.line,
                    color = if (row.isNew) Hush.ink else Hush.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            StatusSquare(row)
        }
        HorizontalDivider(color = Hush.line)
    }
}
