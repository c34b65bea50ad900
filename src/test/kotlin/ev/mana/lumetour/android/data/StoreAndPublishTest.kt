/*
 * Exercises DraftStore edits and their persistence, PublishService's publish flow over
 * AuthoringClient, and PlayClient's mapping of HTTP statuses, all against a Ktor MockEngine. The
 * engine logs every request as "METHOD path body" into calls. A per-test handler may answer it; if
 * the handler returns null, canned JSON is returned, so tests can assert the exact request
 * sequence. Persistence is checked by building a fresh DraftStore on the same context and
 * comparing what it loads. Publish resume state lives in the draft's publish field, which the
 * service writes back through the store.
 */
package ev.mana.lumetour.android.data

import androidx.test.core.app.ApplicationProvider
import ev.mana.core.auth.AuthClient
import ev.mana.core.auth.StoredSession
import ev.mana.core.auth.TokenStore
import ev.mana.core.net.manaHttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.engine.mock.respond
import io.ktor.client.request.HttpRequestData
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.TextContent
import io.ktor.http.headersOf
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** DraftStore's edits, PublishService over AuthoringClient, and PlayClient, against a mock server. */
@RunWith(RobolectricTestRunner::class)
class StoreAndPublishTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    /**
     * Every DraftStore built on this context reads the saved drafts again, which is how the tests
     * check persistence.
     */
    private val store = DraftStore(context)

    @Test
    fun draftEditsPersist() {
        val d = store.newDraft()
        val first = d.scenes[0].id
        val b = store.addNextScene(d.id, first)
        // A blank label falls back to "Weiter" while the edge stays a branch, not a Next edge, as
        // the assert below shows.
        val c = store.addBranchScene(d.id, first, " ")
        store.renameDraft(d.id, "Altstadt")
        store.renameScene(d.id, b, "Markt")
        store.setLocation(d.id, b, 50.1, 8.6)
        store.setShowsPeople(d.id, b, true)
        store.setConsent(d.id, b, true)
        // An empty end-link label is stored as null.
        store.setEndLink(d.id, "https://x.example", "")
        val branch = store.drafts.value[0].scene(first)!!.branches[1]
        assertEquals("Weiter" to false, branch.label to branch.isNext)
        store.setBranchWindow(d.id, first, branch.id, 1000, null)
        store.setVideoFromFile(d.id, c, File.createTempFile("clip", ".mp4").apply { writeText("video") })
        // Moving a scene before an unknown id puts it last, giving b, c, first.
        store.moveScene(d.id, first, "nope")
        val edited = store.drafts.value[0]
        assertEquals(listOf(b, c, first), edited.scenes.map { it.id })
        assertEquals(listOf(edited), DraftStore(context).drafts.value)
        with(edited.scene(b)!!) { assertTrue(showsPeople && consentDocumented && latitude == 50.1 && longitude == 8.6) }
        assertEquals("https://x.example" to null, edited.endLinkUrl to edited.endLinkLabel)
        // The chosen file is copied into the draft's video folder, named after the scene id.
        assertEquals("$c.mp4", edited.scene(c)!!.videoFilename)
        assertEquals("video", File(store.videoDir(d.id), "$c.mp4").readText())

        // Switching people off clears consent, and switching it back on does not restore it.
        store.setShowsPeople(d.id, b, false)
        store.setShowsPeople(d.id, b, true)
        assertFalse("people off clears consent", store.drafts.value[0].scene(b)!!.consentDocumented)
        // c already stands directly before first, so the order stays the same.
        store.moveScene(d.id, c, first)
        assertEquals(listOf(b, c, first), store.drafts.value[0].scenes.map { it.id })
        // b is taken out and put back right before first: c, b, first.
        store.moveScene(d.id, b, first)
        assertEquals(listOf(c, b, first), store.drafts.value[0].scenes.map { it.id })

        // Without publish state, marking a scene uploaded changes nothing.
        store.markUploaded(d.id, b)
        assertNull(store.drafts.value[0].publish)
        store.setPublishState(d.id, PublishState("t", "o", "p", "s", mapOf(b to "n1")))
        store.markUploaded(d.id, b)
        // A second mark does not add the scene twice.
        store.markUploaded(d.id, b)
        assertEquals(listOf(b), DraftStore(context).drafts.value[0].publish!!.uploadedScenes)

        // Deleting the start scene moves the start to the first remaining scene, c, and removes
        // every branch that pointed at it.
        store.deleteScene(d.id, first)
        with(store.drafts.value[0]) {
            assertEquals(c, startSceneId)
            assertTrue(scenes.all { s -> s.branches.none { it.targetSceneId == first } })
        }
        // The pause keeps the two newDraft calls apart in time, because the next assert expects
        // the newest draft first.
        Thread.sleep(5)
        val newer = store.newDraft()
        assertEquals(listOf(newer.id, d.id), DraftStore(context).drafts.value.map { it.id }.let { listOf(it[0], it[1]) })
        store.deleteDraft(d.id)
        assertEquals(listOf(newer.id), DraftStore(context).drafts.value.map { it.id })
    }

    /**
     * Log of every request the mock engine saw, in order; tests clear it to check a resumed run
     * alone.
     */
    private val calls = mutableListOf<String>()
    /**
     * Per-test override: a non-null response wins, and null falls through to the canned replies.
     */
    private var handler: MockRequestHandleScope.(String) -> io.ktor.client.request.HttpResponseData? = { null }
    private var lastUpload: HttpRequestData? = null

    private val engine = MockEngine { req ->
        val call = "${req.method.value} ${req.url.encodedPath} ${req.bodyText()}".trim()
        calls += call
        if (call.contains("/upload")) lastUpload = req
        handler(call) ?: respond(
            when {
                call.endsWith("/me/orgs") -> """{"primaryOrgId":"org"}"""
                call.contains("/projects ") -> """{"id":"p1","slug":"proj"}"""
                call.contains("/tours {") -> """{"id":"t1","slug":"tour"}"""
                // Node ids count the node creations so far, so the first scene's node is n1 and
                // the second's n2.
                call.contains("/nodes {") -> """{"id":"n${calls.count { it.contains("/nodes {") }}"}"""
                else -> "{}"
            },
            HttpStatusCode.OK, headersOf(HttpHeaders.ContentType, "application/json"),
        )
    }

    /**
     * Multipart bodies arrive as bytes; ISO-8859-1 maps each byte to one character, so the
     * boundary text can be compared exactly.
     */
    private fun HttpRequestData.bodyText() = when (val b = body) {
        is TextContent -> b.text
        is OutgoingContent.ByteArrayContent -> String(b.bytes(), Charsets.ISO_8859_1)
        else -> ""
    }

    private val tokens = object : TokenStore {
        var session: StoredSession? = StoredSession("a@b.example", "tok", "ref", Long.MAX_VALUE)
        override fun read() = session
        override fun write(session: StoredSession?) { this.session = session }
    }
    /**
     * One client serves both auth and authoring, so every call either makes lands in calls.
     */
    private val http = manaHttpClient(engine)
    private val service = PublishService(AuthoringClient(http, AuthClient(http, "http://auth", tokens), "http://api"))

    /**
     * Builds a draft that passes every check: two scenes linked by Next, each with a video, a
     * location on the second, an end link, and people with consent on the first.
     */
    private fun publishable(): TourDraft {
        val d = store.newDraft()
        val a = d.scenes[0].id
        val b = store.addNextScene(d.id, a)
        store.renameDraft(d.id, "Über Tour")
        store.setLocation(d.id, b, 50.0, 8.0)
        store.setEndLink(d.id, "https://end.example", "Mehr")
        listOf(a, b).forEach { store.setVideoFromFile(d.id, it, File.createTempFile("clip", ".mp4").apply { writeText("clip-$it") }) }
        store.setShowsPeople(d.id, a, true)
        store.setConsent(d.id, a, true)
        return store.drafts.value.first { it.id == d.id }
    }

    /**
     * Reads the draft from the store again on each call, because the service changes its publish
     * state between runs.
     */
    private fun publish(d: TourDraft, progress: MutableList<String> = mutableListOf()) = runBlocking {
        service.publish(store.drafts.value.first { it.id == d.id }, store, d.id, store.videoDir(d.id)) { progress += it }
    }

    @Test
    fun publishChecksComeFirst() {
        val empty = store.newDraft()
        // A draft with no video fails before anything else.
        assertEquals(PublishService.PublishException.NoVideo, runCatching { publish(empty) }.exceptionOrNull())
        val d = publishable()
        store.setConsent(d.id, d.scenes[0].id, false)
        store.renameScene(d.id, d.scenes[0].id, "Tor")
        // The error names the failing scene by its title; no request has been sent yet.
        assertEquals(PublishService.PublishException.ConsentMissing("Tor"), runCatching { publish(d) }.exceptionOrNull())
        assertTrue(calls.isEmpty())
        store.setConsent(d.id, d.scenes[0].id, true)
        // An orgs reply without primaryOrgId ends in NoOrg and leaves no publish state to resume
        // from.
        handler = { if (it.endsWith("/me/orgs")) respond("{}", HttpStatusCode.OK, headersOf(HttpHeaders.ContentType, "application/json")) else null }
        assertEquals(PublishService.PublishException.NoOrg, runCatching { publish(d) }.exceptionOrNull())
        assertNull(store.drafts.value.first { it.id == d.id }.publish)
    }

    @Test
    fun publishBuildsSkeletonUploadsAndResumes() {
        val d = publishable()
        val (a, b) = d.scenes.map { it.id }
        // Only the second upload is refused, so the first scene's upload succeeds before the
        // failure.
        handler = { if (it.startsWith("POST /api/v1/nodes/n2/upload")) respond("nope", HttpStatusCode.Forbidden) else null }
        try {
            publish(d)
            fail()
        } catch (e: AuthoringHttpException) {
            assertEquals(403, e.status)
        }
        // Order: the org lookup, the project and tour, one node per scene, the start node, the
        // tour location taken from the only scene with coordinates, the end link, the one edge,
        // then the uploads.
        assertEquals(
            listOf(
                "GET /api/v1/me/orgs",
                "POST /api/v1/projects",
                "POST /api/v1/projects/p1/tours",
                "POST /api/v1/tours/t1/nodes",
                "POST /api/v1/tours/t1/nodes",
                """PATCH /api/v1/tours/t1 {"startNodeId":"n1"}""",
                """PATCH /api/v1/tours/t1 {"latitude":50.0,"longitude":8.0}""",
                """PATCH /api/v1/tours/t1 {"endLinkUrl":"https://end.example","endLinkLabel":"Mehr"}""",
                """POST /api/v1/tours/t1/edges {"fromNodeId":"n1","toNodeId":"n2","label":"Weiter","isNext":true,"appearAtMs":null,"hideAtMs":null}""",
                "POST /api/v1/nodes/n1/upload",
                "POST /api/v1/nodes/n2/upload",
            ),
            calls.map { c -> c.takeIf { it.startsWith("PATCH") || it.contains("/edges") } ?: c.substringBefore(" {").substringBefore(" --") },
        )
        // The project slug comes from the title "Über Tour" and has a suffix after "uber-tour-".
        assertTrue(calls[1].contains(""""slug":"uber-tour-"""))
        // After the failure, only the first scene counts as uploaded.
        assertEquals(listOf(a), store.drafts.value.first { it.id == d.id }.publish!!.uploadedScenes)

        // The multipart body of the last upload: the file, then only the consent parts that apply.
        val upload = lastUpload!!
        // The boundary is read from the body's content type, or from the request header when the
        // body has none.
        val boundary = upload.body.contentType.toString().substringAfter("boundary=").ifEmpty { upload.headers[HttpHeaders.ContentType]!!.substringAfter("boundary=") }
        // Scene b shows no people, so its upload holds only the file part.
        assertEquals(
            "--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$b.mp4\"\r\nContent-Type: video/mp4\r\n\r\n" +
                "clip-$b\r\n--$boundary--\r\n",
            upload.bodyText(),
        )
        // calls[9] is the first scene's upload, which also carries the consent parts with the
        // value 1.
        assertTrue(calls[9].contains("name=\"zeigt_erkennbare_personen\"\r\n\r\n1\r\n") && calls[9].contains("dritte_einwilligung_dokumentiert"))

        calls.clear()
        handler = { null }
        val progress = mutableListOf<String>()
        // The resumed run uploads only n2, publishes, and returns the player URL built from org,
        // project and tour slugs.
        assertEquals("https://player.example/org/proj/tour", publish(d, progress))
        assertEquals(listOf("POST /api/v1/nodes/n2/upload", """PATCH /api/v1/tours/t1 {"status":"published"}"""), calls.map { it.substringBefore(" --") })
        assertEquals(listOf("Setze fort …", "Video 2/2 hochladen …", "Veröffentlichen …"), progress)
        // A finished publish clears the resume state.
        assertNull(store.drafts.value.first { it.id == d.id }.publish)
    }

    @Test
    fun playClientMapsStatuses() = runBlocking {
        val client = PlayClient("http://play", http)
        handler = {
            when {
                it.contains("/missing") -> respond("gone", HttpStatusCode.NotFound)
                it.contains("/broken") -> respond("oops", HttpStatusCode.InternalServerError)
                it.contains("/nearby") -> respond(
                    """{"tours":[{"orgId":"o","projectSlug":"p","tourSlug":"t","title":"T","latitude":1,"longitude":2,"distanceKm":0.5,"extra":1}]}""",
                    HttpStatusCode.OK, headersOf(HttpHeaders.ContentType, "application/json"),
                )
                else -> null
            }
        }
        assertEquals(404, runCatching { client.fetchTour("o", "p", "missing") }.exceptionOrNull().let { (it as PlayHttpException).status })
        assertEquals(500, runCatching { client.fetchTour("o", "p", "broken") }.exceptionOrNull().let { (it as PlayHttpException).status })
        assertEquals(listOf("o/p/t"), client.fetchNearby(1.0, 2.0).map { it.id })
        assertTrue(calls.last().contains("/api/v1/play/nearby"))
    }
}
