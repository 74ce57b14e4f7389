package com.lannovio.hush.ui.friends

/** Forwards typed or pasted input to [FriendsViewModel.add]. */
internal class AddFriendFunction(
    private val viewModel: FriendsViewModel,
) : (String) -> Unit {
    override fun invoke(input: String) {
        // The input is passed unchanged; no trimming or empty-check happens here.
        viewModel.add(input)
    }
}
