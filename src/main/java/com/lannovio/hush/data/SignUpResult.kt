/*
 * Sign-up outcome: either signed in directly or awaiting email confirmation.
 */
package com.lannovio.hush.data

sealed interface SignUpResult { data object SignedIn : SignUpResult; data object ConfirmEmail : SignUpResult }
