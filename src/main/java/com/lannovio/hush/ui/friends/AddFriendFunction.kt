package com.lannovio.hush.ui.friends

/** Forwards a name to [FriendsViewModel.add]. */
internal class AddFriendFunction(
    private val viewModel: FriendsViewModel,
) : (String) -> Unit {
    override fun invoke(username: String) {
        // The name is passed unchanged; no trimming or empty-check happens here.
        viewModel.add(username)
    }
}
