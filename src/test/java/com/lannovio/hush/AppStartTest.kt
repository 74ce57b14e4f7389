package com.lannovio.hush

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AppStartTest {
    @get:Rule(order = 0)
    val backend = TestBackend()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /** Also the README's start command: prints what the first screen shows. */
    @Test
    fun startsOnTheSignInScreen() {
        rule.waitForText("Welcome back")
        rule.onNodeWithText("Sign in").assertExists()
        println(rule.onRoot().printToString())
    }
}
