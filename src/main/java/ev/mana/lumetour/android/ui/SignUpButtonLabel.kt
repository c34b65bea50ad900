/*
 * RowScope button content whose label recomposes to an ellipsis while busy is true, otherwise
 * showing the register label.
 */
package ev.mana.lumetour.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SignUpButtonLabel(private val busy: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (busy.value) "…" else "Registrieren")
    }
}
