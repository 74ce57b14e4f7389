/*
 * Maps a list position to the key that the supplied function gives that entry.
 */
package com.lannovio.hush.ui.home

import com.lannovio.hush.data.FriendEntry

class HomeScreenKeyLookup(
    private val key: (FriendEntry) -> Any,
    private val items: List<FriendEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
