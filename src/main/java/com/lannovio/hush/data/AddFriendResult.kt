package com.lannovio.hush.data

/**
 * Outcome of an add-friend attempt, with the [message] shown to the user.
 */
enum class AddFriendResult(val message: String) {
    ADDED("Request sent. They'll see it when they open Hush."),
    ACCEPTED("You're now friends!"),
    ALREADY_FRIENDS("You're already friends."),
    ALREADY_REQUESTED("You already sent them a request."),
    NOT_FOUND("No one has that code. Check it and try again."),
    SELF("That's your own code."),
    /**
     * The limit of 10 is written into these messages, so it won't follow a changed cap.
     */
    YOUR_LIMIT("You have 10 friends already. Remove someone to add more."),
    THEIR_LIMIT("They already have 10 friends.")
}
