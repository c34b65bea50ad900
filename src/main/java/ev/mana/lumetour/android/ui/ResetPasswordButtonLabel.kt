/*
 * Button content as a RowScope invoke operator: reading busy during composition swaps the
 * set-password label for an ellipsis while true.
 */
package ev.mana.lumetour.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ResetPasswordButtonLabel(private val busy: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (busy.value) "…" else "Passwort setzen")
    }
}
