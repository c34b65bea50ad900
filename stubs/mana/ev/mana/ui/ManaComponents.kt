// Stand-in for the mana-kotlin library (ev.mana.ui): the shared screens and building blocks the
// app calls, kept plain. Written from the app's calls.
package ev.mana.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import ev.mana.core.auth.AuthClient
import ev.mana.core.auth.AuthStatus
import ev.mana.core.services.FeedbackClient
import ev.mana.tokens.ManaTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** MaterialTheme from the store's palette and light/dark mode. */
@Composable
fun ManaThemedApp(themeStore: ManaThemeStore, content: @Composable () -> Unit) {
    val theme = ManaTheme.byId(themeStore.themeId.collectAsState().value)
    val dark = when (themeStore.mode.collectAsState().value) {
        ManaThemeMode.SYSTEM -> isSystemInDarkTheme()
        ManaThemeMode.LIGHT -> false
        ManaThemeMode.DARK -> true
    }
    val colors = if (dark) darkColorScheme(primary = Color(theme.dark)) else lightColorScheme(primary = Color(theme.light))
    MaterialTheme(colorScheme = colors) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background, content = content)
    }
}

@Composable
fun ManaTopBar(title: String, onBack: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück") }
        Text(title, style = MaterialTheme.typography.titleLarge)
    }
}

/** Mode and palette, written to [themeStore] at once. */
@Composable
fun ManaAppearanceScreen(themeStore: ManaThemeStore, onBack: () -> Unit) {
    val mode by themeStore.mode.collectAsState()
    val themeId by themeStore.themeId.collectAsState()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        ManaTopBar("Aussehen", onBack)
        ManaSettingsSection(null, "Modus") {
            ManaThemeMode.entries.forEach { m -> ChoiceRow(m.label, m == mode) { themeStore.setMode(m) } }
        }
        ManaSettingsSectionSpacer()
        ManaSettingsSection(null, "Farbwelt") {
            ManaTheme.entries.forEach { t -> ChoiceRow(t.label, t.id == themeId) { themeStore.setTheme(t.id) } }
        }
    }
}

@Composable
private fun ChoiceRow(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = onClick)
        Text(label)
    }
}

class ManaOnboardingRow(val title: String, val subtitle: String, val icon: ImageVector)
class ManaOnboardingPage(val headline: String, val rows: List<ManaOnboardingRow>)

/** The first-run pages one after the other; the last page's button calls [onDone]. */
@Composable
fun ManaOnboarding(brandWordmark: String, pages: List<ManaOnboardingPage>, onDone: () -> Unit) {
    var index by remember { mutableIntStateOf(0) }
    val page = pages[index]
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(brandWordmark, style = MaterialTheme.typography.headlineMedium, color = MaterialTheme.colorScheme.primary)
        Text(page.headline, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        page.rows.forEach { row ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(row.icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(row.title, fontWeight = FontWeight.Medium)
                    Text(row.subtitle, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        Spacer(Modifier.weight(1f))
        Text("${index + 1} / ${pages.size}", style = MaterialTheme.typography.labelSmall)
        Button(onClick = { if (index < pages.lastIndex) index++ else onDone() }, modifier = Modifier.fillMaxWidth()) {
            Text(if (index < pages.lastIndex) "Weiter" else "Los geht's")
        }
    }
}

/** Account hub: a header for the signed-in or anonymous user above [content]. */
@Composable
fun ManaAccountScreen(
    auth: AuthClient,
    avatarStore: ManaAvatarImageStore,
    onBack: () -> Unit,
    onOpenManage: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    val email = (auth.status.collectAsState().value as? AuthStatus.SignedIn)?.email
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        ManaTopBar("Einstellungen", onBack)
        Row(Modifier.fillMaxWidth().clickable(onClick = onOpenManage).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(48.dp).background(MaterialTheme.colorScheme.primary, CircleShape), contentAlignment = Alignment.Center) {
                Text((email?.first() ?: '?').uppercase(), color = MaterialTheme.colorScheme.onPrimary)
            }
            Spacer(Modifier.width(12.dp))
            Text(email ?: "Anonym", style = MaterialTheme.typography.titleMedium)
        }
        content()
    }
}

@Composable
fun ManaSettingsSection(icon: ImageVector?, title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            icon?.let { Icon(it, contentDescription = null); Spacer(Modifier.width(8.dp)) }
            Text(title, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)
        }
        content()
    }
}

@Composable
fun ManaSettingsNavRow(icon: ImageVector, title: String, onClick: () -> Unit, subtitle: String? = null) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null)
        Spacer(Modifier.width(16.dp))
        Column {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }
}

@Composable
fun ManaSettingsRowDivider() = HorizontalDivider()

@Composable
fun ManaSettingsSectionSpacer() = Spacer(Modifier.height(16.dp))

/** Wish or bug report, sent through [client]; an empty text is refused before sending. */
@Composable
fun ManaFeedbackForm(client: FeedbackClient, modifier: Modifier, signedIn: Boolean, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    var kind by remember { mutableStateOf("wish") }
    var text by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    Column(modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(selected = kind == "wish", onClick = { kind = "wish" }, label = { Text("Wunsch") })
            FilterChip(selected = kind == "bug", onClick = { kind = "bug" }, label = { Text("Fehler") })
        }
        OutlinedTextField(text, { text = it }, label = { Text("Deine Nachricht") }, modifier = Modifier.fillMaxWidth().height(160.dp))
        Text(
            if (signedIn) "Wir antworten an die E-Mail deines Kontos." else "Anonym gesendet — ohne Antwortadresse.",
            style = MaterialTheme.typography.bodySmall,
        )
        Button(enabled = !busy, modifier = Modifier.fillMaxWidth(), onClick = {
            if (text.isBlank()) {
                message = "Bitte schreib zuerst, worum es geht."
                return@Button
            }
            // onDone navigates, which must happen on the main thread.
            scope.launch(Dispatchers.Main.immediate) {
                busy = true
                message = null
                runCatching { client.send(kind, text.trim()) }
                    .onSuccess { onDone() }
                    .onFailure { message = it.message ?: "Senden fehlgeschlagen." }
                busy = false
            }
        }) { Text(if (busy) "…" else "Senden") }
        message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
fun ManaNavHost(
    navController: NavHostController,
    startDestination: String,
    modifier: Modifier = Modifier,
    builder: NavGraphBuilder.() -> Unit,
) = NavHost(navController = navController, startDestination = startDestination, modifier = modifier, builder = builder)
