package ev.mana.lumetour.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import ev.mana.core.auth.AuthClient
import kotlinx.coroutines.launch

/** Anmelde-Sheet; „Registrieren“ und „Passwort vergessen?“ tauschen es gegen ihre eigenen Sheets. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoginSheet(client: AuthClient, onSignedIn: () -> Unit, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val showSignUp = remember { mutableStateOf(false) }
    val showForgot = remember { mutableStateOf(false) }
    when {
        showSignUp.value -> SignUpSheet(client, onSignedIn, onDismiss = { showSignUp.value = false })
        showForgot.value -> ForgotPasswordSheet(client, onDismiss = { showForgot.value = false })
        else -> ModalBottomSheet(onDismissRequest = onDismiss) {
            LoginSheetContent(scope, client, onSignedIn, email, password, busy, message, showSignUp, showForgot)()
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SignUpSheet(auth: AuthClient, onSignedIn: () -> Unit, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val registration = SignUpRegistration(auth, onSignedIn, busy, message, email, password, name)
    ModalBottomSheet(onDismissRequest = onDismiss) {
        SheetColumn("Registrieren", message.value) {
            SheetField(name, "Name (optional)")
            SheetField(email, "E-Mail")
            SheetField(password, "Passwort", secret = true)
            Button(
                onClick = { scope.launch { registration.submit() } },
                enabled = !busy.value && email.value.isNotBlank() && password.value.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) { with(SignUpButtonLabel(busy)) { invoke() } }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ForgotPasswordSheet(auth: AuthClient, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val email = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        SheetColumn("Passwort vergessen?", message.value) {
            SheetField(email, "E-Mail")
            Button(
                onClick = {
                    scope.launch {
                        busy.value = true; message.value = null
                        runCatching { auth.requestPasswordReset(email.value.trim(), "https://app.example/auth/reset") }
                            .onSuccess { message.value = "Link gesendet an ${email.value.trim()} — schau in dein Postfach." }
                            .onFailure { message.value = "Fehlgeschlagen: ${it.message}" }
                        busy.value = false
                    }
                },
                enabled = !busy.value && email.value.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (busy.value) "…" else "Link senden") }
        }
    }
}

/** Neues Passwort setzen, geöffnet über einen /auth/reset?token=…-Link. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ResetPasswordSheet(auth: AuthClient, token: String, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    val tokenState = remember { mutableStateOf(token) }
    val password = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    ModalBottomSheet(onDismissRequest = onDone) {
        SheetColumn("Neues Passwort", message.value) {
            SheetField(password, "Neues Passwort", secret = true)
            Button(
                onClick = { scope.launch { submitPasswordReset(busy, message, auth, tokenState, password, onDone) } },
                enabled = !busy.value && password.value.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) { with(ResetPasswordButtonLabel(busy)) { invoke() } }
        }
    }
}

@Composable
private fun SheetColumn(title: String, message: String?, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        content()
        message?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
    }
}

@Composable
private fun SheetField(state: MutableState<String>, label: String, secret: Boolean = false) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth(),
    )
}
