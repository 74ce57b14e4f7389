package com.lannovio.hush

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.lannovio.hush.data.LocalSnap
import com.lannovio.hush.data.SentStatus
import com.lannovio.hush.ui.home.FriendRowState
import com.lannovio.hush.ui.home.friendRow
import java.time.Instant
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w411dp-h891dp")
class FriendsTest {
    @get:Rule(order = 0) val backend = TestBackend(signedInAs = "ada@hush.test")
    @get:Rule(order = 1) val rule = createStartOnUseRule()

    private fun waitFor(text: String, present: Boolean = true) = rule.waitUntil(WAIT) {
        rule.onAllNodes(hasText(text) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty() == present
    }

    private fun code(id: String) = backend.stand.profile(id)!!["invite_code"]!!.jsonPrimitive.content

    private fun add(input: String, expect: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(input)
        rule.onNodeWithText("Add").performClick()
        waitFor(expect)
    }

    private fun user(name: String) = backend.account("${name.lowercase()}@hush.test", name, friend = false)

    @Test
    fun addFriendShowsMyCodeAndEveryResult() {
        val ben = user("Ben")
        val cleo = user("Cleo")
        val dan = user("Dan")
        val eve = user("Eve")
        rule.start()
        waitFor("Your circle is empty")
        rule.onNodeWithText("Add your first friend").performClick()
        val mine = code(backend.me)
        waitFor(mine)
        rule.onNode(hasContentDescription("QR code of hush://add/$mine")).assertExists()

        add("hello there", "That isn't a Hush code. Codes look like HUSH-AB12.")
        add("hush://add/${code(ben).lowercase()}", "Request sent. They'll see it when they open Hush.")
        add("  ${code(ben)} ", "You already sent them a request.")
        add(mine, "That's your own code.")
        val unknown = (0..9).map { "HUSH-000$it" }.first { c -> backend.stand.profiles().none { code(it["id"]!!.jsonPrimitive.content) == c } }
        add(unknown, "No one has that code. Check it and try again.")
        backend.stand.befriend(cleo, backend.me, accepted = false)
        add(code(cleo), "You're now friends!")
        waitFor("YOUR CIRCLE · 1 OF 10")
        add(code(cleo), "You're already friends.")
        repeat(10) { backend.stand.befriend(dan, user("Dan$it")) }
        add(code(dan), "They already have 10 friends.")
        repeat(9) { backend.stand.befriend(backend.me, user("Amy$it")) }
        add(code(eve), "You have 10 friends already. Remove someone to add more.")
        // Ben's request still waits; Cleo's was accepted.
        assertEquals(listOf("pending", "accepted"), backend.stand.friendships().take(2).map { it["status"]!!.jsonPrimitive.content })
    }

    @Test
    fun requestsAreAnsweredAndFriendsRemoved() {
        val ben = user("Ben")
        val cleo = user("Cleo")
        backend.stand.befriend(ben, backend.me, accepted = false)
        backend.stand.befriend(cleo, backend.me, accepted = false)
        rule.start()
        waitFor("Ben, Cleo want to add you")
        rule.onNodeWithContentDescription("Friend requests waiting").assertExists()
        rule.onNodeWithText("Ben, Cleo want to add you").performClick()
        waitFor("REQUESTS")
        rule.onAllNodesWithText("Decline")[1].performClick()
        waitFor("Cleo", present = false)
        rule.activity.onBackPressedDispatcher.onBackPressed()
        waitFor("Ben wants to add you")
        rule.onNodeWithContentDescription("Add friend").performClick()
        waitFor("Accept")
        rule.onNodeWithText("Accept").performClick()
        waitFor("YOUR CIRCLE · 1 OF 10")
        rule.activity.onBackPressedDispatcher.onBackPressed()
        waitFor("No snaps yet")
        rule.onNodeWithContentDescription("Friend requests waiting").assertDoesNotExist()
        rule.onNodeWithText("Ben wants to add you").assertDoesNotExist()
        rule.onNodeWithContentDescription("Add friend").performClick()
        waitFor("Remove")
        rule.onNodeWithText("Remove").performClick()
        waitFor("YOUR CIRCLE · 0 OF 10")
        assertEquals(0, backend.stand.friendships().size)
        rule.activity.onBackPressedDispatcher.onBackPressed()
        waitFor("Your circle is empty")
        // No camera button without a friend: every clickable node here has a text or a description.
        rule.onNode(hasClickAction() and !hasText("", substring = true) and !hasContentDescription("", substring = true)).assertDoesNotExist()
    }

    @Test
    fun friendRowsShowTheirSnapsAndOpenTheViewer() {
        val ben = backend.account("ben@hush.test", "Ben")
        val cleo = backend.account("cleo@hush.test", "Cleo")
        backend.account("eve@hush.test", "Eve")
        val jpeg = byteArrayOf(1, 2, 3)
        backend.stand.sendSnap(ben, backend.me, jpeg, mode = "stay")
        backend.stand.sendSnap(backend.me, cleo, jpeg)
        rule.start()
        waitFor("New snap · stays on widget")
        waitFor("Sent · just now")
        waitFor("No snaps yet")
        rule.onNodeWithText("New snap · stays on widget").performClick()
        waitFor("Snap from Ben")
        rule.activity.onBackPressedDispatcher.onBackPressed()
        waitFor("Their snap · tap to see again")
    }
}

/** The line, square and tap target of a friend row, from what was received and sent. */
class FriendRowTest {
    private fun snap(id: String, from: String, mode: String, at: Long, opened: Boolean = false) =
        LocalSnap(id, from, "Ben", "#FFD400", mode, 5, false, null, "", at, "$id.jpg", openedAt = if (opened) at else null)

    private fun sent(status: String, createdAgo: Long, openedAgo: Long? = null) = SentStatus("ben", "vanish", status,
        Instant.now().minusSeconds(createdAgo).toString(), openedAgo?.let { Instant.now().minusSeconds(it).toString() })

    @Test
    fun rowsTellNewSentAndTheirSnaps() {
        val now = System.currentTimeMillis()
        val two = listOf(snap("b", "ben", "vanish", now), snap("a", "ben", "vanish", now - 1000))
        assertEquals(FriendRowState("New snap · vanishes after view · +1 more", true, "a", false), friendRow("ben", two, emptyMap()))
        assertEquals("Delivered · 2h ago", friendRow("ben", emptyList(), mapOf("ben" to sent("delivered", 150 * 60))).line)
        assertEquals("Opened · 3m ago", friendRow("ben", emptyList(), mapOf("ben" to sent("opened", 2 * 86400, 200))).line)
        // My snap counts only when newer than their last stay snap.
        val theirs = listOf(snap("s", "ben", "stay", now - 60_000, opened = true))
        assertEquals(FriendRowState("Their snap · tap to see again", false, "s", false), friendRow("ben", theirs, mapOf("ben" to sent("sent", 3600))))
        assertEquals(FriendRowState("Sent · just now", false, null, true), friendRow("ben", theirs, mapOf("ben" to sent("sent", 1))))
    }
}
