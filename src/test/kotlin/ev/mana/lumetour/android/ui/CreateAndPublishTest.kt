/*
 * Drives the create flow through the launched app's Compose UI: listing and deleting drafts,
 * editing scenes with camera and gallery clips, and publishing. Camera and gallery replies are
 * faked by answer, which returns the last started activity's result as that app would. Checks go
 * both ways: through the UI helpers and directly against container.draftStore. The publish test
 * then relaunches the app to load the tour by handle and find it nearby.
 */
package ev.mana.lumetour.android.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.core.content.IntentCompat
import ev.mana.core.auth.StoredSession
import ev.mana.lumetour.android.data.TourDraft
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CreateAndPublishTest : LaunchedApp() {
    /**
     * Read from the container on every access, so it always gives the live store.
     */
    private val store get() = container.draftStore
    /**
     * The first draft in the store, the newest one.
     */
    private val draft: TourDraft get() = store.drafts.value[0]
    private fun back() = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }.also { compose.waitForIdle() }
    private fun newDraft() {
        launch()
        openCreateTab()
        tap("Neuen Tour-Entwurf anlegen")
        waitFor("Titel der Szene 1")
    }

    /** Answers the activity the app started last, as the camera or the gallery would. */
    private fun answer(data: Intent? = null, check: (Intent) -> Unit) = scenario.onActivity { a ->
        val started = shadowOf(a).nextStartedActivityForResult
        check(started.intent)
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, data)
    }.also { compose.waitForIdle() }

    @Test
    fun createTabListsNewestFirstOpensAndDeletes() {
        launch()
        openCreateTab()
        waitFor("Noch keine Entwürfe.")
        tap("Neuen Tour-Entwurf anlegen")
        type("Titel der Tour", "Erste")
        back()
        tap("Neuen Tour-Entwurf anlegen")
        back()
        waitFor("Meine Entwürfe")
        // Each new draft starts with one scene, so both rows show "1 Clips".
        assertEquals(2, compose.onAllNodes(hasText("1 Clips")).fetchSemanticsNodes().size)
        // The draft created last, still titled "Neue Tour", comes first.
        assertEquals(listOf("Neue Tour", "Erste"), store.drafts.value.map { it.title })
        tap("Erste")
        waitFor("Titel der Szene 1")
        back()
        // last picks the lower row's delete button, the older draft "Erste".
        tap("Löschen", last = true)
        compose.waitUntil(5_000) { !shows("Erste") }
        assertEquals(listOf("Neue Tour"), store.drafts.value.map { it.title })
    }

    @Test
    fun editorFilmsPicksBranchesNumbersMovesDeletesAndPreviews() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // This GPS fix is what geotags the filmed and picked clips; the waits below key on its
        // 50.0 and 8.0.
        shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 50.0; longitude = 8.0 })
        newDraft()
        val first = draft.scenes[0].id
        tap("Filmen")
        answer { intent ->
            assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, intent.action)
            val uri = IntentCompat.getParcelableExtra(intent, MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            assertEquals("content://ev.mana.lumetour.android.fileprovider/media/capture-$first.mp4", uri.toString())
            // Stands in for the camera by writing the file at the path the capture URI maps to.
            File(app.filesDir, "LumeTour/media/capture-$first.mp4").writeText("filmed")
        }
        compose.waitUntil(5_000) { draft.scenes[0].latitude == 50.0 }
        assertEquals("filmed", File(store.videoDir(draft.id), draft.scenes[0].videoFilename!!).readText())

        tap("+ Nächste Szene")
        waitFor("Titel der Szene 2")
        val picked = Uri.parse("content://gallery.example/video/7")
        // The gallery URI gets a readable stream, so the app can copy "picked" into the draft.
        shadowOf(app.contentResolver).registerInputStream(picked, "picked".byteInputStream())
        tap("Galerie")
        answer(Intent().setData(picked)) {}
        compose.waitUntil(5_000) { draft.scenes[1].longitude == 8.0 }
        assertEquals("picked", File(store.videoDir(draft.id), draft.scenes[1].videoFilename!!).readText())

        tap("+ Verzweigung")
        type("Beschriftung", "Links")
        tap("Add")
        // A branch from scene 2 creates scene 2.1.
        waitFor("Titel der Szene 2.1")
        type("Titel der Szene 2.1", "Brunnen")
        assertEquals(listOf("", "", "Brunnen"), draft.scenes.map { it.title })
        // Moving the branch scene to the front changes list order but not its number, as the later
        // "2.1" waits show.
        tap("vor 1")
        assertEquals(listOf("Brunnen", "", ""), draft.scenes.map { it.title })
        waitFor("Titel der Szene 2")
        tap("Links → 2.1")
        waitFor("Titel der Szene 2.1")
        tap("Vorschau")
        // In the preview, "Brunnen" appears twice at once.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Brunnen")).fetchSemanticsNodes().size == 2 }
        click(compose.onNodeWithContentDescription("Schließen"))
        tap("Szene löschen")
        waitFor("Titel der Szene 1")
        // Deleting the open scene 2.1 leaves the two scenes from before.
        assertEquals(2, draft.scenes.size)
    }

    @Test
    fun publishShowsItsChecksThenTheUrlAndTheTourIsFound() {
        newDraft()
        type("Titel der Tour", "Rundgang")
        tap("Veröffentlichen")
        // The video check fires before anything else is sent.
        waitFor("Mindestens eine Szene braucht ein Video.")
        store.setVideoFromFile(draft.id, draft.scenes[0].id, File.createTempFile("clip", ".mp4").apply { writeText("x") })
        store.setLocation(draft.id, draft.scenes[0].id, 48.0, 11.0)
        store.renameScene(draft.id, draft.scenes[0].id, "Marktplatz")
        tap("Veröffentlichen")
        waitFor("Nicht angemeldet")
        // A session the server does not know: its 401 is shown, nothing is kept for a resume.
        container.tokenStore.write(StoredSession("alt@lume.example", "stale", "stale", Long.MAX_VALUE))
        tap("Veröffentlichen")
        waitFor("Server lehnt ab (HTTP 401)")
        type("Abschluss-Link", "https://mehr.example")
        // The end link is saved while it is typed, before any publish.
        assertEquals("https://mehr.example", draft.endLinkUrl)
        signedInEmail()
        tap("Veröffentlichen")
        waitFor("Veröffentlicht: https://player.example/", 15_000)
        // The progress line stays visible next to the result.
        assertTrue(shows("Projekt & Tour anlegen …"))

        val url = compose.onNode(hasText("Veröffentlicht: ", substring = true)).fetchSemanticsNode()
            .config[SemanticsProperties.Text][0].text.substringAfter("Veröffentlicht: ")
        // The player URL splits into the three parts the handle form needs.
        val (org, project, tour) = url.removePrefix("https://player.example/").split('/')
        scenario.close()

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The fix lies about 111 m north of the scene at 48.0, 11.0, close enough for the nearby
        // list.
        shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.001; longitude = 11.0 })
        launch()
        type("Organisation", org)
        type("Projekt", project)
        type("Tour-Handle", tour)
        tap("Laden & abspielen")
        waitFor("Marktplatz")
        click(compose.onNodeWithContentDescription("Schließen"))
        tap("Touren in meiner Nähe")
        waitFor("Rundgang")
    }
}
