package ev.mana.lumetour.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shows an ellipsis instead of the label while registration is running.
 */
internal class SignUpButtonLabel(private val busy: androidx.compose.runtime.MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (signUpBusy(busy)) "…" else "Registrieren")
    }
}
