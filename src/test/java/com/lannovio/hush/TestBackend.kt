package com.lannovio.hush

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.createSupabaseClient
import java.util.prefs.Preferences
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import stubs.supabase.SupabaseStandIn

const val PASSWORD = "secret-123"

/** How long a test waits for the app: these machines are shared and may be busy. */
const val WAIT = 60_000L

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
        // The app keeps sessions by backend address: one left by an earlier stand-in on this port
        // would start it signed in to an account that this backend doesn't have.
        Preferences.userRoot().clear()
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
        // Runs what the test left queued on the main looper: dropped by Robolectric's reset, it
        // left Compose's UI dispatcher waiting for it and the next test never idle.
        ShadowLooper.idleMainLooper()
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

/**
 * Starts MainActivity when the test first needs it ([start], or `rule.activity`), not before the
 * test: what the test puts on the backend is there for the app's first load.
 */
class StartOnUse : ExternalResource() {
    private var started: ActivityScenario<MainActivity>? = null
    val scenario get() = started ?: ActivityScenario.launch(MainActivity::class.java).also { started = it }
    override fun after() { started?.close() }
}

/**
 * MainActivity's rule for a test that sets up the backend and then starts the app. A standard test
 * dispatcher resumes effects on the main thread, as the app's own dispatcher does: the compose rule's
 * default unconfined one resumes them on whatever thread the work finished on, where a recomposition
 * once failed, and a loaded list was at times never shown.
 */
@OptIn(ExperimentalTestApi::class)
fun createStartOnUseRule(effectContext: CoroutineContext = StandardTestDispatcher()) =
    AndroidComposeTestRule(StartOnUse(), effectContext) { rule ->
        lateinit var activity: MainActivity
        rule.scenario.onActivity { activity = it }
        activity
    }

/** Starts the app, once the test has put on the backend what the app is to find. */
fun AndroidComposeTestRule<StartOnUse, MainActivity>.start() { activityRule.scenario }

/** Waits for a node that [matcher] finds, and hands it back. */
@OptIn(ExperimentalTestApi::class)
fun ComposeTestRule.waitForNode(matcher: SemanticsMatcher) = onNode(matcher).also { waitUntilAtLeastOneExists(matcher, WAIT) }

/** Waits for a node showing [text], or with [substring] a text that contains it. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) = waitForNode(hasText(text, substring))

/** Waits for work that ends on the main looper, which waitUntil alone doesn't run. */
fun ComposeTestRule.until(done: () -> Boolean) = waitUntil(WAIT) { ShadowLooper.idleMainLooper(); done() }
