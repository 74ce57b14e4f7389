/*
 * Works out one friend's row text, tap target and marker from locally received snaps and the last
 * sent status, and StatusSquare draws that marker. friendRow returns the first case that applies:
 * an unopened snap from the friend, a sent snap newer than the friend's newest non-vanishing snap,
 * that saved snap, or an empty row.
 */
package com.lannovio.hush.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lannovio.hush.data.LocalSnap
import com.lannovio.hush.data.SentStatus
import com.lannovio.hush.ui.theme.Hush

import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime

@Composable
internal fun StatusSquare(row: FriendRowState) {
  // isNew is tested first, so it wins over sentByMe, and when neither is set nothing is drawn.
  when {
    row.isNew -> Box(
      Modifier.size(16.dp).background(Hush.yellow, RoundedCornerShape(4.dp))
        .border(2.dp, Hush.ink, RoundedCornerShape(4.dp)),
    )
    row.sentByMe -> Box(Modifier.size(16.dp).border(2.dp, Hush.muted, RoundedCornerShape(4.dp)))
  }
}

/** Derives a friend's row state from the received snaps and the last sent status. */
internal fun friendRow(
  friendId: String,
  received: List<LocalSnap>,
  sent: Map<String, SentStatus>,
): FriendRowState {
  val fromFriend = received.filter { it.senderId == friendId }
  // The oldest unopened snap by receivedAt is the one opened on tap.
  val firstUnopened = fromFriend.filter { !it.isOpened }.minByOrNull { it.receivedAt }
  if (firstUnopened != null) {
    val n = fromFriend.count { !it.isOpened }
    val vanish = if (firstUnopened.isVanish) "vanishes after view" else "stays on widget"
    // With three unopened snaps whose oldest is non-vanishing, this reads "New snap · stays on
    // widget · +2 more".
    return FriendRowState("New snap · $vanish" + if (n > 1) " · +${n - 1} more" else "",
      true, firstUnopened.id, false)
  }
  val lastSent = sent[friendId]
  val theirSaved = fromFriend.filter { !it.isVanish }.maxByOrNull { it.receivedAt }
  // createdAt is parsed and compared in epoch millis against receivedAt, and an unparseable string
  // throws.
  if (lastSent != null &&
      (theirSaved == null || lastSent.createdAt.parseTs().toEpochMilli() > theirSaved.receivedAt)) {
    val verb = when (lastSent.status) {
      "opened" -> "Opened"
      "delivered" -> "Delivered"
      else -> "Sent"
    }
    return FriendRowState("$verb · ${(lastSent.openedAt ?: lastSent.createdAt).parseTs().ago()}",
      false, null, true)
  }
  if (theirSaved != null) {
    return FriendRowState("Their snap · tap to see again", false, theirSaved.id, false)
  }
  return FriendRowState("No snaps yet", false, null, false)
}

private fun String.parseTs(): Instant = OffsetDateTime.parse(this).toInstant()

private fun Instant.ago(): String {
  val m = Duration.between(this, Instant.now()).toMinutes()
  return when {
    m < 1 -> "just now"
    m < 60 -> "${m}m ago"
    // Division truncates, so 150 minutes shows as 2h ago.
    m < 60 * 24 -> "${m / 60}h ago"
    else -> "${m / (60 * 24)}d ago"
  }
}
