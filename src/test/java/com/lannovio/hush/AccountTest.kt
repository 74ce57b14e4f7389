package com.lannovio.hush

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

/** The account jobs from the sign-in screen: sign up (with and without email confirmation), sign in. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AccountTest {
    @get:Rule(order = 0) val backend = TestBackend()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun submit(email: String, password: String, button: String) {
        rule.waitForText("Welcome back")
        if (button == "Create account") rule.onNodeWithText("New here? Create an account").performScrollTo().performClick()
        rule.onNodeWithText("Email").performTextInput(email)
        rule.onNodeWithText("Password").performTextInput(password)
        rule.onNodeWithText(button).performScrollTo().performClick()
    }

    @Test fun signUpThenProfileSetupEntersTheApp() {
        submit("zoe@hush.test", PASSWORD, "Create account")
        rule.waitForText("What should friends call you?")
        rule.onNodeWithText("Your name").performTextInput("Zoe")
        rule.onNodeWithContentDescription("Colour #8EC5F5").performClick()
        rule.onNodeWithText("Continue").performScrollTo().performClick()
        rule.waitForText("Your circle is empty")
        val row = backend.stand.profile(backend.stand.userId("zoe@hush.test")!!)!!
        assertEquals("Zoe", row["display_name"]!!.jsonPrimitive.content)
        assertEquals("#8EC5F5", row["avatar_color"]!!.jsonPrimitive.content)
    }

    @Test fun signUpWithEmailConfirmationAsksToConfirm() {
        backend.stand.confirmEmail = true
        submit("zoe@hush.test", PASSWORD, "Create account")
        rule.waitForText("Check your email and open the link to confirm your account, then sign in.")
        rule.onNodeWithText("Welcome back").assertExists()
    }

    @Test fun signInGoesStraightHome() {
        backend.stand.createUser("ben@hush.test", PASSWORD, displayName = "Ben")
        submit("ben@hush.test", PASSWORD, "Sign in")
        rule.waitForText("Your circle is empty")
    }

    @Test fun wrongPasswordSaysSo() {
        backend.stand.createUser("ben@hush.test", PASSWORD, displayName = "Ben")
        submit("ben@hush.test", "not-the-one", "Sign in")
        rule.waitForText("Wrong email or password.")
    }
}
