/*
 * Wraps the authoring REST endpoints over Ktor. Each public method builds a path under the trimmed
 * base URL, encodes its body with manaJson, and sends it through one of three private helpers
 * (get, postJson, patchTour). The exception is the video upload, which builds its own multipart
 * request. All requests carry a bearer token fetched from AuthClient just before sending, and pass
 * through ensureOk before any body is decoded. Creation calls return ids that later calls need: a
 * project id for tours, a tour id for nodes, edges and patches, and a node id for uploads.
 */
package ev.mana.lumetour.android.data

import ev.mana.core.auth.AuthClient
import ev.mana.core.net.manaJson
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.content.TextContent
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.util.UUID

/**
 * Thin client for the authoring endpoints (project → tour → nodes → edges →
 * upload → status). Every call is a single attempt; a non-2xx response
 * raises [AuthoringHttpException].
 */
class AuthoringClient(
    private val http: HttpClient,
    private val auth: AuthClient,
    baseUrl: String = "https://tour-api.example",
) {
    private val base = baseUrl.trimEnd('/')

    /**
     * The null default lets a response that lacks primaryOrgId decode to null instead of failing.
     */
    @Serializable data class MyOrgs(val primaryOrgId: String? = null)
    /**
     * Only these fields are read from creation responses; the id is what later calls put into
     * their paths.
     */
    @Serializable data class ServerProject(val id: String, val slug: String)
    @Serializable data class ServerTour(val id: String, val slug: String)
    @Serializable data class ServerNode(val id: String)

    suspend fun primaryOrgId(): String? =
        get("/api/v1/me/orgs").body<MyOrgs>().primaryOrgId

    suspend fun createProject(orgId: String, slug: String, title: String): ServerProject =
        postJson("/api/v1/projects", manaJson.encodeToString(ProjectReq(orgId, slug, title)))
            .body<ServerProject>()

    suspend fun createTour(projectId: String, slug: String, title: String): ServerTour =
        postJson(
            "/api/v1/projects/$projectId/tours",
            manaJson.encodeToString(TourReq(slug, title)),
        ).body<ServerTour>()

    /**
     * Kind is always "video", and the returned id is what createEdge and uploadVideo expect.
     */
    suspend fun createNode(
        tourId: String,
        title: String,
        latitude: Double?,
        longitude: Double?,
    ): ServerNode =
        postJson(
            "/api/v1/tours/$tourId/nodes",
            manaJson.encodeToString(
                NodeReq(kind = "video", title = title, latitude = latitude, longitude = longitude),
            ),
        ).body<ServerNode>()

    /**
     * The response body is ignored; only ensureOk's status check can make this call fail.
     */
    suspend fun createEdge(
        tourId: String,
        from: String,
        to: String,
        label: String,
        isNext: Boolean,
        appearAtMs: Int?,
        hideAtMs: Int?,
    ) {
        postJson(
            "/api/v1/tours/$tourId/edges",
            manaJson.encodeToString(
                EdgeReq(from, to, label, isNext, appearAtMs, hideAtMs),
            ),
        )
    }

    /**
     * Each tour setter sends its own PATCH carrying only its own keys, so setting start and status
     * takes two requests.
     */
    suspend fun setStart(tourId: String, startNodeId: String) {
        patchTour(tourId, buildJsonObject { put("startNodeId", startNodeId) })
    }

    suspend fun setStatus(tourId: String, status: String) {
        patchTour(tourId, buildJsonObject { put("status", status) })
    }

    suspend fun setLocation(tourId: String, lat: Double, lng: Double) {
        patchTour(tourId, buildJsonObject {
            put("latitude", lat)
            put("longitude", lng)
        })
    }

    /** A `null` value is sent as JSON null. */
    suspend fun setEndLink(tourId: String, url: String?, label: String?) {
        patchTour(tourId, buildJsonObject {
            put("endLinkUrl", url?.let { JsonPrimitive(it) } ?: JsonNull)
            put("endLinkLabel", label?.let { JsonPrimitive(it) } ?: JsonNull)
        })
    }

    /**
     * Multipart upload — the only non-JSON call here, so it builds the body
     * by hand (file content plus the optional consent fields). One-shot: no
     * retry on failure.
     */
    suspend fun uploadVideo(
        nodeId: String,
        file: File,
        showsPeople: Boolean,
        consent: Boolean,
    ) {
        // The dash-free UUID makes the boundary "----lumetour" plus 32 hex characters, so it is
        // unlikely to occur inside the video bytes.
        val boundary = "----lumetour${UUID.randomUUID().toString().replace("-", "")}"
        // Each text field becomes a delimiter line, a Content-Disposition header, a blank line,
        // the value and a CRLF. ISO_8859_1 encodes each character as one byte.
        fun part(name: String, value: String): ByteArray =
            ("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n")
                .toByteArray(Charsets.ISO_8859_1)

        // The file name is inserted as is, and the part is always labelled video/mp4 whatever the
        // file holds.
        val head = ("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; " +
            "filename=\"${file.name}\"\r\nContent-Type: video/mp4\r\n\r\n")
            .toByteArray(Charsets.ISO_8859_1)
        // This CRLF ends the file content before the next delimiter begins.
        val tail = "\r\n".toByteArray(Charsets.ISO_8859_1)
        // A false flag is left out entirely rather than sent as "0". With both flags false, the
        // fold yields an empty array.
        val consentParts = buildList {
            if (showsPeople) add(part("zeigt_erkennbare_personen", "1"))
            if (consent) add(part("dritte_einwilligung_dokumentiert", "1"))
        }.fold(ByteArray(0)) { acc, bytes -> acc + bytes }
        // The trailing "--" marks the final boundary, so it must come last.
        val closing = "--$boundary--\r\n".toByteArray(Charsets.ISO_8859_1)

        // The whole file is read into memory and copied again by each concatenation, so memory use
        // grows with the video size.
        val body = head + file.readBytes() + tail + consentParts + closing
        val token = auth.freshAccessToken()
        val resp = http.request("$base/api/v1/nodes/$nodeId/upload") {
            header(HttpHeaders.Authorization, "Bearer $token")
            header(HttpHeaders.ContentType, "multipart/form-data; boundary=$boundary")
            setBody(body)
            method = HttpMethod.Post
        }
        ensureOk(resp)
    }

    /**
     * This is a suspend extension so it can fetch a token inside the request builder, which means
     * each request asks AuthClient again.
     */
    private suspend fun HttpRequestBuilder.authed() {
        header(HttpHeaders.Authorization, "Bearer ${auth.freshAccessToken()}")
    }

    private suspend fun get(path: String): HttpResponse =
        http.request("$base$path") { header(HttpHeaders.Accept, "application/json"); authed(); method = HttpMethod.Get }
            .also { ensureOk(it) }

    private suspend fun postJson(path: String, jsonBody: String): HttpResponse =
        http.request("$base$path") {
            authed()
            setBody(TextContent(jsonBody, ContentType.Application.Json))
            method = HttpMethod.Post
        }.also { ensureOk(it) }

    private suspend fun patchTour(tourId: String, body: JsonObject) {
        http.request("$base/api/v1/tours/$tourId") {
            authed()
            setBody(TextContent(manaJson.encodeToString(JsonObject.serializer(), body), ContentType.Application.Json))
            method = HttpMethod.Patch
        }.also { ensureOk(it) }
    }

    /**
     * Any status outside 200..299 throws. For example, 204 passes but 404 fails, and the response
     * text is carried in the exception.
     */
    private suspend fun ensureOk(resp: HttpResponse) {
        if (resp.status.value !in 200..299) {
            throw AuthoringHttpException(resp.status.value, resp.bodyAsText())
        }
    }

    @Serializable private data class ProjectReq(val orgId: String, val slug: String, val title: String)
    @Serializable private data class TourReq(val slug: String, val title: String)
    @Serializable
    private data class NodeReq(
        val kind: String,
        val title: String,
        val latitude: Double?,
        val longitude: Double?,
    )
    @Serializable
    private data class EdgeReq(
        val fromNodeId: String,
        val toNodeId: String,
        val label: String,
        val isNext: Boolean,
        val appearAtMs: Int?,
        val hideAtMs: Int?,
    )
}
