/*
 * Builds the discover screen, which offers three ways to start a tour: a built-in demo, tours
 * found near the device, and a tour fetched by organisation, project and tour handle. Each path
 * ends by wrapping a TourGraph in a TourSession and passing it to onPlay. The nearby path first
 * asks for location permission if needed and then calls loadNearby. That call fills the list of
 * tappable cards, and each card fetches its tour. The handle form and the nearby cards write their
 * failures into the one shared error text at the bottom of the screen.
 */
package ev.mana.lumetour.android.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ev.mana.lumetour.android.data.NearbyTour
import ev.mana.lumetour.android.data.PlayClient
import ev.mana.lumetour.android.data.PlayHttpException
import ev.mana.lumetour.android.data.TourGraph
import ev.mana.lumetour.android.data.TourSession
import ev.mana.lumetour.android.location.LocationProvider
import ev.mana.lumetour.android.ui.watch.DemoTour
import kotlinx.coroutines.launch

/**
 * Discover: a built-in demo tour, real tours by handle, and tours near the
 * device's location.
 */
@Composable
fun DiscoverScreen(
    client: PlayClient,
    location: LocationProvider,
    onPlay: (TourSession) -> Unit,
) {
    // Coroutines launched here are tied to this composition, so every fetch is a suspend call run
    // from click handlers rather than during composition.
    val scope = rememberCoroutineScope()
    var org by remember { mutableStateOf("") }
    var project by remember { mutableStateOf("") }
    var tourSlug by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // The nearby list and its two flags together decide whether the "no tours nearby" hint is
    // shown.
    var nearby by remember { mutableStateOf<List<NearbyTour>>(emptyList()) }
    var nearbyLoading by remember { mutableStateOf(false) }
    var nearbyAsked by remember { mutableStateOf(false) }

    // Marks the list as asked-for and loading, then replaces it in one assignment. A missing
    // location and a failed fetch both yield an empty list, so the user cannot tell these cases
    // apart from a real "no tours" result.
    suspend fun loadNearby() {
        nearbyLoading = true
        nearbyAsked = true
        val here = location.currentLocation()
        nearby =
            if (here == null) {
                emptyList()
            } else {
                // The location arrives as a pair whose first value is latitude and second is
                // longitude.
                runCatching { client.fetchNearby(lat = here.first, lng = here.second) }
                    .getOrElse { emptyList() }
            }
        nearbyLoading = false
    }

    // The permission prompt's result drives the nearby load once granted.
    val perm =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            if (result.values.any { it }) scope.launch { loadNearby() }
            else {
                // On denial no load runs, but the list is still marked as asked-for so the
                // empty-list hint appears.
                nearbyAsked = true
                nearbyLoading = false
            }
        }

    // Tours from the server get the client as their reporter, while the demo session below is
    // built without passing one.
    fun playTour(graph: TourGraph) = onPlay(TourSession(graph = graph, reporter = client))

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        SectionTitle("Ausprobieren")
        Button(onClick = { onPlay(TourSession(DemoTour.graph())) }, modifier = Modifier.fillMaxWidth()) {
            Text("Demo-Tour abspielen")
        }
        Text(
            "Verzweigtes Video über einen Apple-Sample-Stream — zum Ausprobieren des Players.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        SectionTitle("In der Nähe")
        OutlinedButton(
            onClick = {
                if (location.hasPermission) {
                    scope.launch { loadNearby() }
                } else {
                    perm.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                        ),
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !nearbyLoading,
        ) {
            Icon(Icons.Filled.LocationOn, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("Touren in meiner Nähe")
            if (nearbyLoading) {
                Spacer(Modifier.width(8.dp))
                CircularProgressIndicator(Modifier.height(18.dp).width(18.dp))
            }
        }
        for (tour in nearby) {
            Card(
                modifier = Modifier.fillMaxWidth()
                    .clickable {
                        // Nothing blocks repeated taps here, so each tap launches its own fetch. A
                        // success also leaves any earlier error text on screen.
                        scope.launch {
                            // A failed fetch shows its message with the load form's errors; the
                            // loading flags are untouched.
                            runCatching { client.fetchTour(tour.orgId, tour.projectSlug, tour.tourSlug) }
                                .onSuccess { playTour(it) }
                                .onFailure { e -> error = if (e is PlayHttpException) "Konnte nicht laden (HTTP ${e.status})." else "Netzwerkfehler — bist du online?" }
                        }
                    },
            ) {
                Column(Modifier.padding(14.dp)) {
                    Text(tour.title, fontWeight = FontWeight.Medium)
                    // The format uses the default locale and rounds to one decimal place, for
                    // example 2.345 becomes "2.3 km entfernt", or "2,3" in a German locale.
                    Text(
                        "%.1f km entfernt".format(tour.distanceKm),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        // This covers every empty outcome once the user has asked: permission denied, no location,
        // a failed fetch, or zero results.
        if (nearbyAsked && nearby.isEmpty() && !nearbyLoading) {
            Text(
                "Keine ortsgebundenen Touren in der Nähe.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        SectionTitle("Echte Tour laden")
        OutlinedTextField(
            org,
            { org = it },
            label = { Text("Organisation") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            project,
            { project = it },
            label = { Text("Projekt") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            tourSlug,
            { tourSlug = it },
            label = { Text("Tour-Handle") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Whitespace-only input counts as blank, so "  " keeps the button disabled. Surrounding
        // spaces in real values are trimmed only at the fetch call.
        val canLoad = !loading && org.isNotBlank() && project.isNotBlank() && tourSlug.isNotBlank()
        Button(
            onClick = {
                scope.launch {
                    // Clearing the error before the fetch means a retry that succeeds leaves no
                    // stale message behind.
                    loading = true
                    error = null
                    try {
                        playTour(client.fetchTour(org.trim(), project.trim(), tourSlug.trim()))
                    } catch (e: PlayHttpException) {
                        // A 404 gets its own message, while any other status such as 500 reads
                        // "Konnte nicht laden (HTTP 500)."
                        error = if (e.status == 404) "Tour nicht gefunden oder nicht veröffentlicht." else "Konnte nicht laden (HTTP ${e.status})."
                    } catch (e: Exception) {
                        error = "Netzwerkfehler — bist du online?"
                    }
                    // Both catch blocks swallow their exception, so this reset runs after success,
                    // an HTTP failure or any other Exception.
                    loading = false
                }
            },
            enabled = canLoad,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(if (loading) "Lädt …" else "Laden & abspielen")
        }
        // Shows the last error from either the handle form or a nearby card tap.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }

        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Gives each of the three sections the same title style.
 */
@Composable
private fun SectionTitle(text: String) =
    Text(text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
