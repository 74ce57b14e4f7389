package com.lannovio.hush.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.lannovio.hush.data.AuthRepository
import com.lannovio.hush.data.SignUpResult
import com.lannovio.hush.ui.components.BrandMark
import com.lannovio.hush.ui.components.HushTextField
import com.lannovio.hush.ui.components.PrimaryButton
import com.lannovio.hush.ui.theme.Hush
import io.github.jan.supabase.auth.exception.AuthRestException
import kotlinx.coroutines.launch

/** Sign in, or create an account, with email and password. The root follows the session. */
@Composable
fun AuthScreen(authRepository: AuthRepository) {
    var signUp by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    Column(
        modifier = Modifier.fillMaxSize().background(Hush.background).safeDrawingPadding().imePadding()
            .verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Spacer(Modifier.height(24.dp))
        BrandMark(28.dp)
        Text(if (signUp) "Create your account" else "Welcome back", style = MaterialTheme.typography.headlineLarge)
        Text("Snaps for your closest ten, and no one else.", color = Hush.muted, style = MaterialTheme.typography.bodyMedium)
        HushTextField(email, { email = it }, "Email", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
        HushTextField(
            password, { password = it }, "Password",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            visualTransformation = PasswordVisualTransformation(),
        )
        message?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = Hush.error) }
        PrimaryButton(
            text = if (signUp) "Create account" else "Sign in",
            enabled = email.isNotBlank() && password.length >= MIN_PASSWORD,
            loading = busy,
            onClick = {
                busy = true
                message = null
                scope.launch {
                    runCatching {
                        if (!signUp) authRepository.signIn(email, password)
                        else if (authRepository.signUp(email, password) == SignUpResult.ConfirmEmail) {
                            message = "Check your email and open the link to confirm your account, then sign in."
                            signUp = false
                        }
                    }.onFailure { e ->
                        message = when {
                            e !is AuthRestException -> "Couldn't reach Hush. Check your internet and try again."
                            signUp -> e.errorDescription
                            else -> "Wrong email or password."
                        }
                    }
                    busy = false
                }
            },
        )
        TextButton(onClick = { signUp = !signUp; message = null }) {
            Text(if (signUp) "I already have an account" else "New here? Create an account", color = Hush.ink)
        }
    }
}

private const val MIN_PASSWORD = 6
