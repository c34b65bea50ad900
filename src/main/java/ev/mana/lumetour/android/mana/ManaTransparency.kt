/*
 * Holds a fixed list of open-source and service credits and a Compose section that shows them as a
 * collapsible list. A header row flips a remembered flag. When the section is open, it shows the
 * intro text and then walks MANA_TRANSPARENZ_SECTIONS in order. For each category it shows a
 * heading and that category's entries, filtered from MANA_TRANSPARENZ_ENTRIES. Each entry shows
 * its name, an optional license, and a description or fallback text, and tapping it opens its URL
 * through the composition's URI handler.
 */
package ev.mana.lumetour.android.mana

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Intro-Text der Transparenz-Sektion. */
const val MANA_TRANSPARENZ_INTRO =
    "LumeTour ist quelloffen (AGPL-3.0). Danke an die offenen Projekte, auf denen die " +
        "App steht — hier liegt offen, worauf sie läuft."

/** Alle Credits der Transparenz-Sektion. */
val MANA_TRANSPARENZ_ENTRIES = listOf(
    ManaCredit("framework", "Jetpack Compose", "UI-Toolkit der Android-Apps", "Apache-2.0", "https://developer.android.com/jetpack/compose", null),
    ManaCredit("framework", "Kotlin", "Sprache der Android-Apps", "Apache-2.0", "https://kotlinlang.org", null),
    ManaCredit("library", "AndroidX / Jetpack", "Compose, Lifecycle, Activity, Navigation, Core.", "Apache-2.0", "https://developer.android.com/jetpack", null),
    ManaCredit("library", "Coil", "Bild-Laden (Vorschau).", "Apache-2.0", "https://coil-kt.github.io/coil/", null),
    ManaCredit("library", "DataStore", "Einstellungen.", "Apache-2.0", "https://developer.android.com/topic/libraries/architecture/datastore", null),
    ManaCredit("library", "kotlinx", "Coroutines, Serialization, DateTime.", "Apache-2.0", "https://github.com/Kotlin", null),
    ManaCredit("library", "Ktor", "REST-Client.", "Apache-2.0", "https://ktor.io", null),
    ManaCredit("library", "mana-kotlin (core · ui)", "Eigene geteilte mana-Bausteine (Auth, UI).", "AGPL-3.0", "https://code.example/owner", null),
    ManaCredit("library", "Media3 (ExoPlayer)", "Video-Wiedergabe (HLS).", "Apache-2.0", "https://developer.android.com/media/media3", null),
    ManaCredit("infra", "mana-Video (selbst gehostet)", "Video-Speicher (MinIO) und Transcoding (HLS) laufen auf vereinseigenen Servern.", "AGPL-3.0", "https://verein.example", null),
    ManaCredit("saas-exception", "Cloudflare (Edge-Cache)", null, "proprietär", "https://www.cloudflare.com", "Die öffentlichen Video-Segmente werden am Cloudflare-Edge zwischengespeichert (Reichweite/Tempo) — kurze Cache-Dauer, Löschung wird durchgereicht. Siehe COMPLIANCE.md."),
)

/**
 * Fixes both the order in which categories appear and their headings. An entry whose category
 * string matches none of these keys is never shown, and a key with no matching entries is skipped.
 */
private val MANA_TRANSPARENZ_SECTIONS = listOf(
    "framework" to "Frameworks",
    "library" to "Bibliotheken",
    "infra" to "Dienste (selbst gehostet)",
    "saas-exception" to "Bewusst externe Dienste",
)

/** „Danke & Transparenz" — aufklappbare Credit-Liste. */
@Composable
fun ManaTransparencySection() {
    // Read during composition because a CompositionLocal cannot be read inside the non-composable
    // click lambda that later uses it.
    val uriHandler = LocalUriHandler.current
    // Starts collapsed and survives recomposition through remember. It is not saved across
    // activity recreation, so the section closes again after something like a rotation.
    var expanded by remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
        // The whole header row is the toggle target, not just the arrow, and the vertical padding
        // enlarges the touch area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded = !expanded }
                .padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) makes the title take the leftover width, so the arrow glyph sits at the
            // right edge.
            Text(
                "Danke & Transparenz",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f),
            )
            // The glyph mirrors the expanded flag, pointing down when open and right when closed.
            Text(
                if (expanded) "▾" else "▸",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.titleMedium,
            )
        }

        // When collapsed, only the header row is composed and none of the credit texts are built.
        if (expanded) {
            Text(
                MANA_TRANSPARENZ_INTRO,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(bottom = 8.dp),
            )
            // With the current data this yields four groups: 2 frameworks, 7 libraries, 1
            // self-hosted service and 1 external service.
            for ((key, title) in MANA_TRANSPARENZ_SECTIONS) {
                // filter keeps list order, so entries inside a group appear in the order they were
                // declared. The filter reruns on each recomposition of the open section, which
                // costs sections × entries comparisons.
                val items = MANA_TRANSPARENZ_ENTRIES.filter { it.category == key }
                if (items.isEmpty()) continue
                Text(
                    title,
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.padding(top = 12.dp, bottom = 2.dp),
                )
                for (c in items) {
                    // Clicks are enabled only for entries with a URL, so an entry without one
                    // shows no ripple and does nothing.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = c.url != null) {
                                // Passes the URL to the platform URI handler, which typically
                                // opens a browser. A null URL makes this a no-op.
                                c.url?.let(uriHandler::openUri)
                            }
                            .padding(vertical = 6.dp),
                    ) {
                        Row(verticalAlignment = Alignment.Top) {
                            Text(
                                c.name,
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.Medium,
                            )
                            // The license label is appended after the name only when one is set,
                            // otherwise the row holds just the name.
                            if (c.license != null) {
                                Text(
                                    "  ·  ${c.license}",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                        (c.description ?: c.why)?.let {
                            // Shows the description when it is non-null, else the why text. If
                            // both are null, no second line is drawn. The Cloudflare entry, whose
                            // third argument is null, takes the fallback branch here.
                            Text(
                                it,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        }
    }
}
