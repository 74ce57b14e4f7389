package com.lannovio.hush.ui.friends

import com.lannovio.hush.data.FriendEntry

/**
 * Everything the Friends screen renders. [entries] is the raw list;
 * [friends] and [incoming] are filtered from it.
 */
data class FriendsState(
    val entries: List<FriendEntry> = emptyList(),
    val loading: Boolean = true,
    val busy: Boolean = false,
    val loadError: Boolean = false,
) {
    /** Entries that are friends. */
    val friends: List<FriendEntry> get() = entries.filter { it.isFriend }
    /** Entries that are incoming requests. */
    val incoming: List<FriendEntry> get() = entries.filter { it.isIncoming }
}
