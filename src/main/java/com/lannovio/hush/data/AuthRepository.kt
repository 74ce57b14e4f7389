package com.lannovio.hush.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.coroutines.flow.StateFlow

/** Email and password accounts. */
class AuthRepository(private val supabase: SupabaseClient) {

    val sessionStatus: StateFlow<SessionStatus> get() = supabase.auth.sessionStatus

    suspend fun signIn(email: String, password: String) {
        supabase.auth.signInWith(Email) {
            this.email = email.trim()
            this.password = password
        }
    }

    /** A project that confirms emails gives no session until the link in the email is opened. */
    suspend fun signUp(email: String, password: String): SignUpResult {
        supabase.auth.signUpWith(Email) {
            this.email = email.trim()
            this.password = password
        }
        return if (supabase.auth.currentSessionOrNull() != null) SignUpResult.SignedIn else SignUpResult.ConfirmEmail
    }

    suspend fun signOut() = supabase.auth.signOut()
}
