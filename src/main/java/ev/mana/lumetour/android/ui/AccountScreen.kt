/*
 * Builds four settings screens in Compose: a hub with navigation rows, an account screen for
 * signing in and out, an about screen and a feedback screen. The hub, account and feedback screens
 * collect `auth.status` as Compose state, so a sign-in or sign-out recomposes them with new
 * subtitles, buttons or form flags. Navigation happens only through the callbacks the caller
 * passes in. The account screen opens the login sheet by setting a local flag, which the sheet's
 * callbacks clear again.
 */
package ev.mana.lumetour.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Feedback
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ev.mana.core.auth.AuthClient
import ev.mana.core.auth.AuthStatus
import ev.mana.core.services.FeedbackClient
import ev.mana.lumetour.android.mana.ManaTransparencySection
import ev.mana.ui.ManaAccountScreen
import ev.mana.ui.ManaAvatarImageStore
import ev.mana.ui.ManaFeedbackForm
import ev.mana.ui.ManaSettingsRowDivider
import ev.mana.ui.ManaSettingsNavRow
import ev.mana.ui.ManaSettingsSection
import ev.mana.ui.ManaSettingsSectionSpacer
import ev.mana.ui.ManaTopBar
import kotlinx.coroutines.launch

/** "Einstellungen" hub: `ManaAccountScreen` + nav rows. */
@Composable
fun AccountScreen(
    auth: AuthClient,
    avatarStore: ManaAvatarImageStore,
    onBack: () -> Unit,
    onOpenManage: () -> Unit = {},
    onOpenTheme: () -> Unit = {},
    onOpenAbout: () -> Unit = {},
    onOpenFeedback: () -> Unit = {},
) {
    // Collecting the flow as state means a sign-in or sign-out during display recomposes the hub,
    // so the account row's subtitle updates.
    val status by auth.status.collectAsState()
    val signedIn = status is AuthStatus.SignedIn
    // The arguments are positional, so their order must match the parameter order of
    // `ManaAccountScreen`. `onOpenManage` is handed both to that screen and to the "Konto" row
    // below.
    ManaAccountScreen(
        auth,
        avatarStore,
        onBack,
        onOpenManage,
    ) {
        // Navigation rows as one settings group.
        ManaSettingsSectionSpacer()
        // The four rows share one section. A divider goes between each pair of rows, so there are
        // three dividers for four rows.
        ManaSettingsSection(Icons.Filled.Person, "Einstellungen") {
            ManaSettingsNavRow(
                icon = Icons.Filled.Person,
                title = "Konto",
                onClick = onOpenManage,
                subtitle = if (signedIn) "Veröffentlichen & Abmelden" else "Anmelden, um Touren zu veröffentlichen",
            )
            ManaSettingsRowDivider()
            ManaSettingsNavRow(
                icon = Icons.Filled.Palette,
                title = "Aussehen",
                onClick = onOpenTheme,
                subtitle = "Modus & Farbwelt",
            )
            ManaSettingsRowDivider()
            ManaSettingsNavRow(
                icon = Icons.Filled.Feedback,
                title = "Feedback",
                onClick = onOpenFeedback,
                subtitle = "Wünsche & Fehler melden",
            )
            ManaSettingsRowDivider()
            ManaSettingsNavRow(
                icon = Icons.Filled.Info,
                title = "Über LumeTour",
                onClick = onOpenAbout,
            )
        }
    }
}

/** Konto-Verwaltung (abgemeldet → Anmelden; angemeldet → Abmelden). */
@Composable
fun AccountManageScreen(auth: AuthClient, onBack: () -> Unit) {
    // The scope is tied to this composition, so a sign-out coroutine still running is cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val status by auth.status.collectAsState()
    // `remember` keeps the flag across recompositions but not across configuration changes, so a
    // rotation closes an open login sheet.
    var showLogin by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        ManaTopBar("Konto", onBack)
        Column(Modifier.verticalScroll(rememberScrollState()).padding(20.dp)) {
            if (status is AuthStatus.SignedIn) {
                // `status` is a delegated property, so Kotlin cannot smart-cast it after the `is`
                // check. The explicit cast re-reads the current value to get `email`.
                Text(
                    "Angemeldet als ${(status as AuthStatus.SignedIn).email}",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(12.dp))
                OutlinedButton(
                    onClick = { scope.launch { auth.signOut() } },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Abmelden") }
            } else {
                Text(
                    "Du bist anonym unterwegs — Touren anschauen und " +
                        "Entwürfe filmen geht ohne Konto. Zum " +
                        "Veröffentlichen meldest du dich an.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(12.dp))
                Button(
                    onClick = { showLogin = true },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Anmelden") }
            }
        }
    }
    // The sheet sits outside the scrolling column, so it is not clipped or scrolled with the
    // content. Both callbacks only close it. After a successful sign-in, the collected status
    // switches the column above to the signed-in branch.
    if (showLogin) {
        LoginSheet(
            client = auth,
            onSignedIn = { showLogin = false },
            onDismiss = { showLogin = false },
        )
    }
}

/** Versions-/Projektinfo mit Transparenz-Abschnitt. */
@Composable
fun AboutScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // `remember` reads the version once per composition, not on each recomposition. If the package
    // lookup throws, `getOrNull` yields null, and a null version name also falls back to "—".
    val version = remember {
        runCatching {
            // Flags 0 requests the basic package info, which is enough for `versionName`.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull() ?: "—"
    }
    Column(Modifier.fillMaxSize()) {
        ManaTopBar("Über LumeTour", onBack)
        Column(Modifier.verticalScroll(rememberScrollState()).padding(20.dp)) {
            Text(
                "LumeTour $version · interaktive Video-Touren · Beispielverein e.V.",
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(Modifier.height(24.dp))
            ManaTransparencySection()
            Spacer(Modifier.height(24.dp))
        }
    }
}

/** Feedback-Formular (Wunsch/Fehler). */
@Composable
fun FeedbackScreen(
    client: FeedbackClient,
    auth: AuthClient,
    onBack: () -> Unit,
) {
    // The signed-in flag is recomputed from live auth status, so the form sees a sign-in that
    // happens while it is open.
    val status by auth.status.collectAsState()
    val signedIn = status is AuthStatus.SignedIn

    Column(Modifier.fillMaxSize()) {
        ManaTopBar("Feedback", onBack)
        // Passing `onBack` as `onDone` makes a finished submission leave the screen the same way
        // the top bar's back action does.
        ManaFeedbackForm(
            client = client,
            modifier = Modifier.fillMaxWidth(),
            signedIn = signedIn,
            onDone = onBack,
        )
    }
}
