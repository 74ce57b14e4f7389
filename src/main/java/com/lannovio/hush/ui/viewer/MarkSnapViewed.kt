package com.lannovio.hush.ui.viewer

import com.lannovio.hush.data.InboxRepository
import com.lannovio.hush.data.LocalSnap

/** Marks this snap viewed. */
internal suspend fun markSnapViewed(inbox: InboxRepository, snap: LocalSnap) = inbox.markViewed(snap)
