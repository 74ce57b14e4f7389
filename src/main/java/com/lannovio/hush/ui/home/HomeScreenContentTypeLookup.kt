/*
 * Maps a list position to the content type that the supplied function gives that entry.
 */
package com.lannovio.hush.ui.home

import com.lannovio.hush.data.FriendEntry

class HomeScreenContentTypeLookup(
    private val contentType: (FriendEntry) -> Any?,
    private val items: List<FriendEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
