package com.lannovio.hush.data

import android.content.Context
import com.lannovio.hush.widget.WidgetRenderer
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.storage.Storage

/**
 * Hand-rolled DI container holding the Supabase client, the repositories and the local stores.
 */
class AppContainer(context: Context) {

    // A run can point these at another backend (the stand-in on this machine) through settings.
    val supabase: SupabaseClient = createSupabaseClient(
        System.getProperty("hush.supabase.url") ?: "https://hush-backend.example",
        System.getProperty("hush.supabase.key") ?: "YOUR_SUPABASE_PUBLISHABLE_KEY",
    ) {
        // Each plugin the repositories use must be installed before build(); an uninstalled one
        // fails when accessed.
        install(Auth)
        install(Postgrest)
        install(Storage)
        install(Realtime)
    }

    val authRepository = AuthRepository(supabase)
    val profileRepository = ProfileRepository(supabase)
    val friendRepository = FriendRepository(supabase)
    val snapRepository = SnapRepository(supabase)
    /**
     * Stores get only the application context, so no Activity is kept alive past its screen.
     */
    val photos = PhotoProcessor(context.applicationContext)
    val localSnaps = LocalSnapStore(context.applicationContext).apply {
        // Any change to the local snaps refreshes the home-screen widgets.
        onChanged = { WidgetRenderer.refreshAll(context.applicationContext) }
    }
    /**
     * Properties initialize top to bottom, so localSnaps and inboxRepository must stay above the
     * repositories that take them.
     */
    val inboxRepository = InboxRepository(supabase, localSnaps)
    val pushRepository = PushRepository(supabase, inboxRepository)
    val updateRepository = UpdateRepository(context.applicationContext, supabase)
    // Local stores carry no Supabase dependency.
    val vault = VaultStore(context.applicationContext)
    val settings = SettingsStore(context.applicationContext)
}
