package ev.mana.lumetour.android.ui

import ev.mana.core.auth.AuthClient
import ev.mana.core.auth.RegisterOutcome

internal class SignUpRegistration(
    private val auth: AuthClient,
    private val onSignedIn: () -> Unit,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val message: androidx.compose.runtime.MutableState<String?>,
    private val email: androidx.compose.runtime.MutableState<String>,
    private val password: androidx.compose.runtime.MutableState<String>,
    private val name: androidx.compose.runtime.MutableState<String>,
) {
    suspend fun submit() {
        setSignUpBusy(busy, true)
        // Clearing the old message first keeps an earlier error from standing beside the new
        // attempt.
        setSignUpMessage(message, null)
        val em = signUpEmail(email)
        val pw = signUpPassword(password)
        // A blank name is sent as no name at all.
        val nm = signUpName(name).ifBlank { null }
        // Each outcome either sets a message or calls onSignedIn, never both.
        when (val r = auth.register(em, pw, nm, "https://app.example/auth/verify")) {
            is RegisterOutcome.AwaitingVerification ->
                setSignUpMessage(
                    message,
                    "Fast geschafft — bestätige die E-Mail an ${r.email}, dann kannst du dich anmelden.",
                )
            is RegisterOutcome.SignedIn -> onSignedIn()
            is RegisterOutcome.Failed ->
                setSignUpMessage(message, "Registrierung fehlgeschlagen: ${r.error.message}")
        }
        // Reached after every branch, so busy is cleared even once onSignedIn has run.
        setSignUpBusy(busy, false)
    }
}
