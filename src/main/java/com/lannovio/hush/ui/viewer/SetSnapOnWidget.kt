package com.lannovio.hush.ui.viewer

import com.lannovio.hush.data.InboxRepository
import com.lannovio.hush.data.LocalSnap

/** Sets whether this snap shows on the widget. */
internal suspend fun setSnapOnWidget(inbox: InboxRepository, snap: LocalSnap, onWidget: Boolean) =
    inbox.store.setOnWidget(snap.id, onWidget)
