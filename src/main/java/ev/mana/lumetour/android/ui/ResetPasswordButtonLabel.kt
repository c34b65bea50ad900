package ev.mana.lumetour.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shows only an ellipsis in place of the label while busy.
 */
internal class ResetPasswordButtonLabel(private val busy: androidx.compose.runtime.MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (resetPasswordBusy(busy)) "…" else "Passwort setzen")
    }
}
