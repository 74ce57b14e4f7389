package com.lannovio.hush

import org.junit.rules.ExternalResource
import stubs.supabase.SupabaseStandIn

/**
 * The backend stand-in for one test, started before the app (the test class is
 * @LazyApplication(ON) and orders this rule before the activity's), which the app's setting points at.
 */
class TestBackend(confirmEmail: Boolean = false) : ExternalResource() {
    val stand = SupabaseStandIn(confirmEmail)

    override fun before() {
        System.setProperty("hush.supabase.url", stand.start())
    }

    override fun after() = stand.stop()
}
