/*
 * Hosts the Compose UI. It takes the container built by LumeTourApp and checks the launching
 * intent's URI for a password-reset token or an email-verified path. It passes the token to
 * LumeTourRoot inside the themed app and shows a confirmation dialog for verification links.
 */
package ev.mana.lumetour.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import ev.mana.lumetour.android.ui.LumeTourRoot
import ev.mana.ui.ManaThemedApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The cast works only if the manifest names LumeTourApp as the application. The container
        // is already set because Application.onCreate runs before any activity.
        val container  = (application as LumeTourApp).container
        // Captured once per launch: the reset token if we were opened via an
        // /auth/reset link, or the email-verified confirmation.
        val resetToken = intent?.data
            ?.takeIf { it.path?.startsWith("/auth/reset") == true }
            ?.getQueryParameter("token")
        val verified   = intent?.data?.path?.endsWith("/auth/verified") == true
        setContent {
            ManaThemedApp(themeStore = container.themeStore) {
                LumeTourRoot(container = container, resetToken = resetToken)
                // remember survives recomposition but not activity recreation, which re-reads the
                // same intent, so a dismissed dialog can reappear after a configuration change.
                var showVerified by remember { mutableStateOf(verified) }
                if (showVerified) {
                    AlertDialog(
                        onDismissRequest = { showVerified = false },
                        confirmButton = {
                            TextButton(onClick = { showVerified = false }) { Text("Great") }
                        },
                        title = { Text("Email confirmed") },
                        text  = { Text("Your Lume Tour email is verified. You're all set.") },
                    )
                }
            }
        }
    }
}
