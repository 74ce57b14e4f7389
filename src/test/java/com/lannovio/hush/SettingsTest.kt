/*
 * Drives MainActivity under Robolectric against a test backend where one account is already signed
 * in, covering the error screen when the profile can't load, sign-out, the settings screen, the
 * app lock and the update banner. Three rules nest by their order values. The backend is
 * outermost. Next comes a setup rule that reads the running test's method name and changes the
 * backend or the app before anything starts. Innermost is the Compose rule that launches the
 * activity. Tests reach the app's container through the running activity and wait on text on
 * screen or on backend state.
 */
package com.lannovio.hush

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.time.Duration
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** Signed in as Ada: the failed start, sign-out and push, settings, app lock and updates. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h1200dp") // settings fit without scrolling
class SettingsTest {
    /**
     * Order 0 makes the backend the outermost rule, so it is set up before the setup rule below
     * reaches for backend.stand and the signed-in account.
     */
    @get:Rule(order = 0) val backend = TestBackend(signedInAs = "ada@hush.test")

    /** What a test needs in place before the app starts. */
    @get:Rule(order = 1) val beforeStart = TestRule { base, d ->
        object : Statement() {
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<HushApp>()
                // The method name picks the setup. A name starting "failed" stops the backend, so
                // the first profile load fails. One starting "signOut" puts an incoming snap from
                // a second account on the backend, so sign-out has a local snap to clear.
                if (d.methodName.startsWith("failed")) backend.stand.stop()
                if (d.methodName.startsWith("signOut")) backend.stand.sendSnap(backend.account("ben@hush.test", "Ben"), backend.me, byteArrayOf(1, 2, 3))
                if (d.methodName.startsWith("appLock")) {
                    // For names starting "appLock", the lock is switched on in the app's settings
                    // before launch.
                    app.container.settings.setAppLock(true)
                    // The shadow biometric manager reports that the device can authenticate only
                    // when the name ends in "Relocks". So appLockCoversAndRelocks gets a prompt to
                    // pass, while appLockWithoutAScreenLockNeverCovers runs as on a phone with no
                    // screen lock.
                    Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(d.methodName.endsWith("Relocks"))
                }
                // Setup runs before base.evaluate(), which holds the Compose rule, so MainActivity
                // starts with the setup already done.
                base.evaluate()
            }
        }
    }

    /**
     * Order 2 makes the Compose rule innermost: MainActivity is launched only after the backend
     * and the name-based setup are in place.
     */
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter rather than a stored value, since the activity exists only once the rule has
     * launched it.
     */
    private val container get() = (rule.activity.application as HushApp).container

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * Waits for the home title and taps the node reading "A". It then waits for the "Disguise the
     * icon" row, so later clicks land on the settings screen.
     */
    private fun openSettings() {
        rule.waitForText("Hush")
        rule.onNodeWithText("A").performClick()
        rule.waitForText("Disguise the icon")
    }

    @Test fun failedStartRetriesOnceTheBackendIsBack() {
        rule.waitForText("Couldn't load your profile. Check your internet.")
        // Restarting on the port it had keeps the same address, so Retry reaches the backend and
        // home loads with an empty circle.
        backend.stand.start(backend.stand.port)
        click("Retry")
        rule.waitForText("Your circle is empty")
    }

    @Test fun failedStartSignsOut() {
        rule.waitForText("Couldn't load your profile. Check your internet.")
        backend.stand.start(backend.stand.port)
        click("Sign out")
        rule.waitForText("Welcome back")
    }

    @Test fun signOutUnregistersPushAndClearsLocalSnaps() {
        // The push token comes from the Firebase Messaging task's result. The wait holds until the
        // backend lists exactly that one token for the account, so the empty list checked after
        // sign-out shows a removal rather than a token that never arrived.
        val token = FirebaseMessaging.getInstance().token.result
        rule.until { backend.stand.deviceTokens(backend.me) == listOf(token) }
        // The snap queued by the setup rule must reach the local store first, or an empty store
        // after sign-out would prove nothing.
        rule.until { container.localSnaps.snaps.value.isNotEmpty() }
        openSettings()
        click("Sign out")
        rule.waitForText("Welcome back")
        // Signed out before the local snaps are cleared: the sign-in screen can show first.
        rule.until { backend.stand.deviceTokens(backend.me).isEmpty() && container.localSnaps.snaps.value.isEmpty() }
    }

    @Test fun settingsSaveTheProfileAndSwitchTheLockAndIcon() {
        openSettings()
        rule.onNodeWithText("Your name").performTextReplacement("Ada L")
        rule.onNodeWithContentDescription("Colour #C9A8F5").performClick()
        click("Save")
        rule.waitForText("Saved")
        // Reads the profile row straight from the backend, so the check covers what the server
        // stored. !! fails the test if the row is missing.
        val row = backend.stand.profile(backend.me)!!
        assertEquals("Ada L", row["display_name"]!!.jsonPrimitive.content)
        assertEquals("#C9A8F5", row["avatar_color"]!!.jsonPrimitive.content)
        // With the backend stopped, the second Save must end in the network error message instead
        // of "Saved".
        backend.stand.stop()
        click("Save")
        rule.waitForText("Couldn't save. Check your internet.")

        click("App lock")
        assertTrue(container.settings.appLock.value)
        val pm = rule.activity.packageManager
        // Each launcher alias is a component named by the package name plus a suffix; this reads
        // its enabled setting from the package manager.
        fun state(alias: String) = pm.getComponentEnabledSetting(ComponentName(rule.activity, "com.lannovio.hush$alias"))
        // The first tap enables the notes alias and disables the hush one, and the second tap
        // swaps them back, so after each tap exactly one alias is enabled.
        click("Disguise the icon")
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, state(".LauncherNotes"))
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, state(".LauncherHush"))
        click("Disguise the icon")
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, state(".LauncherNotes"))
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, state(".LauncherHush"))

        click("Widgets")
        rule.waitForText("Not on your home screen")
        // The back press goes through the activity's back dispatcher on the UI thread, returning
        // from the widgets screen to settings.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        click("Vault")
        rule.waitForText("Vault is locked")
    }

    /** Covered at start; unlocked by the prompt; covered again after more than 30 s away only. */
    @Test fun appLockCoversAndRelocks() {
        // The setup rule switched the lock on and reported a screen lock, so the first screen is
        // the lock cover.
        rule.waitForText("Hush is locked")
        click("Unlock")
        // waitForIdle lets the tap show the biometric prompt before the shadow completes the
        // current session with success.
        rule.waitForIdle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        rule.waitForText("Your circle is empty")
        // Ten seconds away is under the 30 s in the note above, so home stays and the cover is not
        // shown.
        away(Duration.ofSeconds(10))
        rule.waitForText("Your circle is empty")
        rule.onNodeWithText("Hush is locked").assertDoesNotExist()
        // Thirty-one seconds passes the limit, and the cover returns on resume.
        away(Duration.ofSeconds(31))
        rule.waitForText("Hush is locked")
    }

    @Test fun appLockWithoutAScreenLockNeverCovers() {
        // The lock is on, but the shadow reports no way to authenticate, so home shows at once and
        // 31 s away leaves it uncovered.
        rule.waitForText("Your circle is empty")
        away(Duration.ofSeconds(31))
        rule.waitForText("Your circle is empty")
        rule.onNodeWithText("Hush is locked").assertDoesNotExist()
    }

    private fun away(time: Duration) {
        // Stops the activity, moves the paused main looper's clock on by time and runs what falls
        // due, then resumes it. The app thus sees that much time in the background without the
        // test waiting in real time.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        shadowOf(Looper.getMainLooper()).idleFor(time)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
    }

    @Test fun updateBannerOnlyForANewerReleaseDownloadsAndDismisses() {
        // Release 1 is published first, and a check the user asks for then reports the latest
        // version, so the app treats release 1 as not newer than itself.
        backend.stand.publishRelease(1, "1.0", null, "hush-1.apk", byteArrayOf(1))
        openSettings()
        click("Check for updates")
        rule.waitForText("You have the latest version.")
        val apk = byteArrayOf(7, 7, 7)
        backend.stand.publishRelease(2, "1.1", "Faster snaps", "hush-2.apk", apk)
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForText("Hush 1.1 is out")
        click("Download")
        // Download ends by starting the install activity. The shadow application queues started
        // activities, and the wait holds until one is there to take.
        val app = shadowOf(rule.activity.application)
        rule.until { app.peekNextStartedActivity() != null }
        val install = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The install intent views the APK through a content uri on the files authority under
        // updates/, with the package-archive MIME type. The file under filesDir/updates holds
        // exactly the published bytes.
        assertEquals("content://com.lannovio.hush.files/updates/hush-2.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
        assertArrayEquals(apk, File(rule.activity.filesDir, "updates/hush-2.apk").readBytes())
        click("Not now")
        // Waits until no node shows the banner text.
        rule.waitUntil(WAIT) { rule.onAllNodes(hasText("Hush 1.1 is out")).fetchSemanticsNodes().isEmpty() }

        // "Not now" hides it on home only: a check that the user asks for offers it again.
        openSettings()
        rule.onNodeWithText("You have the latest version.").assertDoesNotExist()
        click("Check for updates")
        rule.waitForText("Hush 1.1 is out")
        rule.onNodeWithText("Download").assertExists()
    }
}
