/*
 * Runs one sign-up from the form's state: marks busy, clears the old message, calls
 * AuthClient.register, then shows a verification or failure message or calls onSignedIn.
 */
package ev.mana.lumetour.android.ui

import androidx.compose.runtime.MutableState
import ev.mana.core.auth.AuthClient
import ev.mana.core.auth.RegisterOutcome

internal class SignUpRegistration(
    private val auth: AuthClient,
    private val onSignedIn: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val name: MutableState<String>,
) {
    suspend fun submit() {
        busy.value = true
        message.value = null
        // Only email and name are trimmed; the password is sent exactly as typed, spaces included.
        val em = email.value.trim()
        val pw = password.value
        // A blank name is sent as no name at all.
        val nm = name.value.trim().ifBlank { null }
        when (val r = auth.register(em, pw, nm, "https://app.example/auth/verify")) {
            is RegisterOutcome.AwaitingVerification ->
                message.value = "Fast geschafft — bestätige die E-Mail an ${r.email}, dann kannst du dich anmelden."
            is RegisterOutcome.SignedIn -> onSignedIn()
            is RegisterOutcome.Failed ->
                message.value = "Registrierung fehlgeschlagen: ${r.error.message}"
        }
        // Reset only after the outcome is handled, so the label shows the ellipsis for the whole
        // request.
        busy.value = false
    }
}
