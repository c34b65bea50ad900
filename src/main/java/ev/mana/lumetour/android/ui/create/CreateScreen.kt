/*
 * Shows the tour drafts held by DraftStore and lets the user create, open or delete them. The
 * screen observes store.drafts as Compose state, so each newDraft or deleteDraft call that changes
 * the store's flow re-renders the list. Opening a draft is left to the onEditDraft callback, which
 * gets the draft's id.
 */
package ev.mana.lumetour.android.ui.create

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ev.mana.lumetour.android.data.DraftStore

@Composable
fun CreateScreen(store: DraftStore, onEditDraft: (String) -> Unit) {
    // collectAsState subscribes to the store's flow, and the delegate makes each new emission
    // recompose this screen.
    val drafts by store.drafts.collectAsState()

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Button(
            onClick = {
                val d = store.newDraft()
                onEditDraft(d.id)
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Neuen Tour-Entwurf anlegen") }

        Spacer(Modifier.padding(4.dp))
        Text(
            "Filme Clips on-location und verzweige sie — alles offline auf dem Gerät.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        Spacer(Modifier.padding(8.dp))
        // An empty list shows a centred placeholder in the remaining space instead of the header
        // and list.
        if (drafts.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Noch keine Entwürfe.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            Text("Meine Entwürfe", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.padding(4.dp))
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keying by id ties each row's state to its draft when others are removed;
                // duplicate ids would make LazyColumn throw.
                items(drafts, key = { it.id }) { d ->
                    LumeCard(
                        title = d.title.ifEmpty { "Unbenannt" },
                        subtitle = "${d.scenes.size} Clips",
                        onClick = { onEditDraft(d.id) },
                    ) {
                        // Deletion goes straight to the store with no confirmation; the collected
                        // flow then drops the row.
                        TextButton(onClick = { store.deleteDraft(d.id) }) { Text("Löschen") }
                    }
                }
            }
        }
    }
}
