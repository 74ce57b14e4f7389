package com.lannovio.hush

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.createSupabaseClient
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import stubs.supabase.SupabaseStandIn

const val PASSWORD = "secret-123"

/**
 * The backend stand-in for one test, started before the app (the test class is
 * @LazyApplication(ON) and orders this rule before the activity's), which the app's setting points
 * at. With [signedInAs] that account exists, named [name], and its session is saved where the app
 * loads it from at start.
 */
class TestBackend(
    confirmEmail: Boolean = false,
    private val signedInAs: String? = null,
    private val name: String = "Ada",
) : ExternalResource() {
    val stand = SupabaseStandIn(confirmEmail)
    val url get() = stand.url

    /** The signed-in account's user id. */
    val me get() = stand.userId(signedInAs!!)!!

    override fun before() {
        System.setProperty("hush.supabase.url", stand.start())
        val email = signedInAs ?: return
        stand.createUser(email, PASSWORD, displayName = name)
        val client = createSupabaseClient(url, "test-key") { install(Auth) { alwaysAutoRefresh = false } }
        runBlocking {
            client.auth.signInWith(Email) { this.email = email; password = PASSWORD }
            client.close()
        }
    }

    override fun after() {
        // The test's app would otherwise go on refreshing and reconnecting into later tests.
        runBlocking { (RuntimeEnvironment.getApplication() as HushApp).container.supabase.close() }
        stand.stop()
    }

    /** Another account on the backend, already a friend of the signed-in one unless [friend] is false. */
    fun account(email: String, name: String, friend: Boolean = true): String {
        val id = stand.createUser(email, PASSWORD, displayName = name)
        if (friend) stand.befriend(id, me)
        return id
    }
}

/** Waits for a node showing [text], or with [substring] a text that contains it. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(15_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

/** Waits for work that ends on the main looper, which waitUntil alone doesn't run. */
fun ComposeTestRule.until(done: () -> Boolean) = waitUntil(15_000) { ShadowLooper.idleMainLooper(); done() }
