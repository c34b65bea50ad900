/*
 * Supplies the body of the sign-in sheet as a composable lambda, while the caller owns every piece
 * of state through the `MutableState` parameters it passes in. Typing writes straight into `email`
 * and `password`. The sign-in button runs `auth.signIn` in the caller's `scope`, holding `busy`
 * true while it runs. A success calls `onSignedIn`, and a failure puts its text into `message`.
 * The two text buttons only set the `showSignUp` or `showForgot` flags; the caller reads these to
 * decide what to show next.
 */
package ev.mana.lumetour.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import ev.mana.core.auth.AuthClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Inhalt des Anmelde-Bottom-Sheets: E-Mail, Passwort, Anmelden.
internal fun LoginSheetContent(
    scope: CoroutineScope,
    auth: AuthClient,
    onSignedIn: () -> Unit,
    email: MutableState<String>,
    password: MutableState<String>,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    showSignUp: MutableState<Boolean>,
    showForgot: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = {
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Anmelden", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        Text("Zum Veröffentlichen deiner Tour. Anschauen und Entwerfen geht ohne Konto.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(16.dp))
        // The email is stored exactly as typed, and spaces are trimmed only when sign-in is
        // submitted.
        OutlinedTextField(value = email.value, onValueChange = { email.value = it }, modifier = Modifier.fillMaxWidth(),
            label = { Text("E-Mail") }, singleLine = true)
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(value = password.value, onValueChange = { password.value = it }, modifier = Modifier.fillMaxWidth(),
            label = { Text("Passwort") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
        Spacer(Modifier.height(16.dp))
        // The button is enabled only when no request is running and both fields are non-blank, so
        // a second tap during sign-in is blocked once `busy` turns true.
        Button(onClick = { scope.launch {
            // Clearing `message` first removes the previous error before the new attempt.
            busy.value = true; message.value = null
            runCatching { auth.signIn(email.value.trim(), password.value) }
                .onSuccess { onSignedIn() }
                .onFailure { message.value = it.message ?: "Anmeldung fehlgeschlagen." }
            // This runs after either outcome, so on success `busy` is reset only after
            // `onSignedIn` has returned.
            busy.value = false
        } }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value && email.value.isNotBlank() && password.value.isNotBlank()) {
            // While `busy` is true, a small spinner and an 8 dp gap appear before the label.
            if (busy.value) { CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.height(18.dp)); Spacer(Modifier.width(8.dp)) }
            Text("Anmelden")
        }
        // The error line and its spacing are shown only while `message` is not null.
        message.value?.let { Spacer(Modifier.height(12.dp)); Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
        TextButton(onClick = { showSignUp.value = true }, modifier = Modifier.fillMaxWidth()) { Text("Noch kein Konto? Registrieren") }
        TextButton(onClick = { showForgot.value = true }, modifier = Modifier.fillMaxWidth()) { Text("Passwort vergessen?") }
        Spacer(Modifier.height(8.dp))
    }
}
