/*
 * Confirms a password reset with the token and new password and toggles `busy` around the call. It
 * calls `onDone` on success, or prefixes the exception text into `message` on failure.
 */
package ev.mana.lumetour.android.ui

import androidx.compose.runtime.MutableState

import ev.mana.core.auth.AuthClient

// Neues Passwort mit dem Reset-Token setzen.
internal suspend fun submitPasswordReset(
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    auth: AuthClient,
    token: MutableState<String>,
    password: MutableState<String>,
    onDone: () -> Unit,
) {
    busy.value = true; message.value = null
    runCatching { auth.confirmPasswordReset(token.value, password.value) }
        .onSuccess { onDone() }
        .onFailure { message.value = "Fehlgeschlagen: ${it.message}" }
    busy.value = false
}
