package com.lannovio.hush.ui.home

/**
 * Everything the UI needs to render one friend row.
 */
internal data class FriendRowState(
  val line: String,
  val isNew: Boolean,
  /** Snap opened when this row is tapped, if any. */
  val openSnapId: String?,
  val sentByMe: Boolean,
)
