package com.lannovio.hush.ui.friends

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.lannovio.hush.ui.theme.Hush

/** The dot that says friend requests are waiting. */
@Composable
fun Badge() {
    Box(
        Modifier.size(12.dp).background(Hush.yellow, CircleShape).border(2.dp, Hush.ink, CircleShape)
            .semantics { contentDescription = "Friend requests waiting" },
    )
}
