/*
 * Tests discovery and playback through the launched app: the demo tour, nearby search with its
 * permission flow, loading by handle, choosing and going back, location-driven branches and the
 * end link. Tours come from publishedTour, and the fake server's view and traversal counters check
 * what the player reports. GPS fixes go through at, which first advances the main looper past the
 * app's throttle. The last test builds a local draft with a decodable WAV clip to check what the
 * player shows when the clip ends.
 */
package ev.mana.lumetour.android.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DiscoverAndPlayerTest : LaunchedApp() {
    private val locations get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private fun grantLocation() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    /**
     * Advancing 3 s passes the 2 s limit, so the fix that follows is taken; fresh time stamps keep
     * it current.
     */
    private fun at(lat: Double, lng: Double) {
        // The app asks for a fix at most every 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; time = System.currentTimeMillis(); elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos() })
        compose.waitForIdle()
    }
    private fun close() = click(compose.onNodeWithContentDescription("Schließen"))
    private fun LocationManager.simulateLocation(l: Location) = shadowOf(this).simulateLocation(l)

    private fun loadByHandle(handle: List<String>) {
        type("Organisation", handle[0])
        type("Projekt", handle[1])
        type("Tour-Handle", handle[2])
        tap("Laden & abspielen")
    }

    @Test
    fun demoTourPlaysAndCloses() {
        launch()
        tap("Demo-Tour abspielen")
        waitFor("Start: wohin?")
        close()
        compose.waitUntil(5_000) { !shows("Start: wohin?") }
        assertTrue(shows("Demo-Tour abspielen"))
    }

    @Test
    fun nearbyAsksForLocationThenPlaysAFoundTour() {
        // The timestamp keeps the title unique, so waitFor matches this run's tour only.
        val title = "Nah ${System.nanoTime()}"
        publishedTour(title)
        launch()
        tap("Touren in meiner Nähe")
        scenario.onActivity { a ->
            assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).lastRequestedPermission.requestedPermissions[0])
            // Denying both grants must give the empty-nearby message instead of a wait.
            a.onRequestPermissionsResult(
                shadowOf(a).lastRequestedPermission.requestCode,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED),
            )
        }
        waitFor("Keine ortsgebundenen Touren in der Nähe.")

        grantLocation()
        at(50.01, 8.0)
        tap("Touren in meiner Nähe")
        waitFor(title)
        // 0.01° of latitude is about 1.1 km; the decimal separator depends on the locale.
        assertTrue(shows("1.1 km entfernt") || shows("1,1 km entfernt"))
        tap(title)
        waitFor("Am Tor")
        assertTrue(shows("Zum Markt"))
    }

    @Test
    fun loadByHandlePlaysChoosesGoesBackAndReports() {
        val handle = publishedTour("Handle ${System.nanoTime()}")
        val graph = runBlocking { container.playClient.fetchTour(handle[0], handle[1], handle[2]) }
        val (start, market) = graph.nodes.map { it.id }
        launch()
        // A wrong tour handle shows the not-found message.
        loadByHandle(handle.dropLast(1) + "fehlt")
        waitFor("Tour nicht gefunden oder nicht veröffentlicht.")
        loadByHandle(handle)
        waitFor("Am Tor")
        tap("Zum Markt")
        waitFor("Markt")
        click(compose.onNodeWithContentDescription("Zurück"))
        waitFor("Zum Markt")
        compose.waitUntil(5_000) { server.traversals[graph.edges[0].id] == 1 }
        // Going back reports no new view, so start and market are each counted once, and the edge
        // once.
        assertEquals(1 to 1, server.views[start] to server.views[market])
    }

    @Test
    fun locationChoosesANearBranchAndTheEndShowsItsLink() {
        val handle = publishedTour("Ort ${System.nanoTime()}")
        grantLocation()
        launch()
        loadByHandle(handle)
        waitFor("Am Tor")
        at(50.0, 8.0)
        // 0.0003° of latitude is about 33 m, the distance from 50.0 to the market branch.
        waitFor("Zum Markt · 33 m")
        // Standing at the market's position takes the branch without a tap.
        at(50.0003, 8.0)
        compose.waitUntil(5_000) { !shows("Zum Markt") }
        assertTrue(shows("Markt"))
        tap("Mehr")
        val opened = shadowOf(app).nextStartedActivity
        // The end link opens as a VIEW intent.
        assertEquals(Intent.ACTION_VIEW to "https://ende.example", opened.action to opened.dataString)
        close()
        waitFor("Laden & abspielen")
        // Closing the player must remove its location listener.
        assertTrue("player released its location updates", shadowOf(locations).getLocationUpdateListeners().isEmpty())
    }

    /** Half a second of silence, a clip that plays to its end here (video can't be decoded). */
    private fun silence() = File.createTempFile("clip", ".wav").apply {
        // 8000 bytes of 16-bit mono at 8000 Hz, that is 16000 bytes per second, give the half
        // second; the RIFF size is 36 plus the data length.
        val bytes = 8000
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + bytes)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(bytes).array()
        writeBytes(header + ByteArray(bytes))
    }

    @Test
    fun aClipWithBranchesButNoNextKeepsThemAtItsEnd() {
        // One branch and no Next edge, so the clip's end must keep the choice on screen.
        val store = container.draftStore
        val draft = store.newDraft()
        val clip = draft.scenes[0].id
        store.addBranchScene(draft.id, clip, "Links")
        store.setVideoFromFile(draft.id, clip, silence())
        launch()
        openCreateTab()
        // The new draft's default title opens it in the editor.
        tap("Neue Tour")
        tap("Vorschau")
        // Stopped with the choice still there: only the clip's end gives that, as the player's
        // ready and playing states arrive together.
        compose.waitUntil(10_000) {
            // Each poll advances the main looper 100 ms so the clip can play to its end.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.onAllNodesWithContentDescription("Abspielen").fetchSemanticsNodes().isNotEmpty() &&
                shows("Links")
        }
    }
}
