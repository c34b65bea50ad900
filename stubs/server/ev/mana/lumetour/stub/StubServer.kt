// Stand-in for the servers LumeTour talks to, on 127.0.0.1 only, all in memory:
// - the tour authoring API and the play API (the real work: what publishing sends is stored and
//   served back as a tour graph, with nearby search and view/traverse counts);
// - plain stand-ins for the mana auth service, the feedback service and the theme pass (which
//   answers "none"). Mails are not sent: their links are logged and kept in [mail].
package ev.mana.lumetour.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import ev.mana.lumetour.android.data.haversineMeters
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Handles every request under a lock on the server, so the in-memory maps are used by one request
 * at a time even though four threads serve them, and turns any exception into a 400 carrying its
 * message. Paths under /api/v1/play are open, other /api/v1 paths need a Bearer access token that
 * maps to the caller's email, and access tokens are never removed, so the returned expiresInS is
 * not enforced here. Project, tour, node and edge ids share one counter, and a tour is served for
 * play only after a PATCH sets its status to published.
 */
class StubServer private constructor(port: Int) {
    private class User(var password: String, val org: String)
    private class Project(val id: String, val org: String, val owner: String, val slug: String, val title: String)
    private class Tour(val id: String, val project: Project, val slug: String, val title: String, val fields: MutableMap<String, JsonElement> = mutableMapOf())
    private class Node(val id: String, val tour: Tour, val title: String, val lat: Double?, val lng: Double?) {
        var video: ByteArray? = null
        var showsPeople = false
        var consent = false
    }
    private class Edge(val id: String, val tour: Tour, val req: JsonObject)

    private val users = mutableMapOf<String, User>()
    private val access = mutableMapOf<String, String>()
    private val refresh = mutableMapOf<String, String>()
    private val resetTokens = mutableMapOf<String, String>()
    private val projects = mutableListOf<Project>()
    private val tours = mutableMapOf<String, Tour>()
    private val nodes = mutableMapOf<String, Node>()
    private val edges = mutableListOf<Edge>()
    private var seq = 0

    /** The links the mails would carry (verify, reset), oldest first. */
    val mail = mutableListOf<String>()
    val feedback = mutableListOf<JsonObject>()
    val views = mutableMapOf<String, Int>()
    val traversals = mutableMapOf<String, Int>()

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        executor = Executors.newFixedThreadPool(4)
        createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        start()
    }
    val url = "http://127.0.0.1:${http.address.port}"

    fun stop() = http.stop(0)

    private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json")

    private fun json(status: Int, body: JsonElement) = Reply(status, body.toString().toByteArray())
    private fun error(status: Int, text: String) = json(status, buildJsonObject { put("error", text) })

    private fun handle(ex: HttpExchange) {
        val reply = try {
            synchronized(this) { route(ex.requestMethod, ex.requestURI, ex.requestBody.readBytes(), ex) }
        } catch (e: Exception) {
            error(400, e.message ?: e.toString())
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) ex.responseBody.write(reply.body)
    }

    private fun route(method: String, uri: URI, body: ByteArray, ex: HttpExchange): Reply {
        val p = uri.path.trim('/').split('/')
        val parsed = lazy { Json.parseToJsonElement(String(body)).jsonObject }
        val req by parsed
        val caller = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { access[it] }
        fun s(key: String) = req.str(key)
        return when {
            method == "POST" && p == listOf("auth", "register") -> {
                val email = s("email")!!.lowercase()
                if (email in users) return error(409, "Diese E-Mail ist schon registriert.")
                if (s("password").isNullOrBlank()) return error(400, "Passwort fehlt.")
                val org = email.substringBefore('@').replace(Regex("[^a-z0-9]+"), "-") + "-" + (users.size + 1)
                users[email] = User(s("password")!!, org)
                send("${s("verifyUrl")}?token=${UUID.randomUUID()}")
                json(200, buildJsonObject { put("status", "awaiting_verification"); put("email", email) })
            }
            method == "POST" && p == listOf("auth", "login") -> {
                val email = s("email")!!.lowercase()
                if (users[email]?.password != s("password")) return error(401, "E-Mail oder Passwort falsch.")
                tokens(email)
            }
            method == "POST" && p == listOf("auth", "refresh") ->
                refresh.remove(s("refreshToken"))?.let { tokens(it) } ?: error(401, "Sitzung abgelaufen.")
            method == "POST" && p == listOf("auth", "logout") -> {
                refresh.remove(s("refreshToken"))
                Reply(204, ByteArray(0))
            }
            method == "POST" && p == listOf("auth", "password", "reset-request") -> {
                val email = s("email")!!.lowercase()
                if (email in users) {
                    val token = UUID.randomUUID().toString()
                    resetTokens[token] = email
                    send("${s("resetUrl")}?token=$token")
                }
                json(200, buildJsonObject { put("status", "sent") })
            }
            method == "POST" && p == listOf("auth", "password", "reset") -> {
                val email = resetTokens.remove(s("token")) ?: return error(400, "Link ungültig oder schon benutzt.")
                users.getValue(email).password = s("password")!!
                json(200, buildJsonObject { put("status", "ok") })
            }
            method == "POST" && p == listOf("feedback") -> {
                if (s("text").isNullOrBlank()) return error(400, "Leere Nachricht.")
                feedback += req
                println("[stub] feedback ${feedback.size}: $req")
                json(201, buildJsonObject { put("id", feedback.size) })
            }
            method == "GET" && p == listOf("theme-pass") -> json(200, buildJsonObject { put("themeId", JsonNull) })
            method == "GET" && p.size == 2 && p[0] == "media" ->
                nodes[p[1]]?.video?.let { Reply(200, it, "video/mp4") } ?: error(404, "Kein Video.")
            p.take(3) == listOf("api", "v1", "play") -> play(method, p.drop(3), uri)
            p.take(2) == listOf("api", "v1") -> caller?.let { authoring(method, p.drop(2), it, parsed, body, ex) }
                ?: error(401, "Anmeldung erforderlich.")
            else -> error(404, "Unbekannter Pfad ${uri.path}.")
        }
    }

    private fun authoring(method: String, p: List<String>, email: String, parsed: Lazy<JsonObject>, body: ByteArray, ex: HttpExchange): Reply {
        val req by parsed
        fun s(key: String) = req.str(key)
        fun d(key: String) = (req[key] as? JsonPrimitive)?.doubleOrNull
        fun ownTour(id: String) = tours[id]?.takeIf { it.project.owner == email }
        return when {
            method == "GET" && p == listOf("me", "orgs") -> json(200, buildJsonObject { put("primaryOrgId", users.getValue(email).org) })
            method == "POST" && p == listOf("projects") -> {
                if (s("orgId") != users.getValue(email).org) return error(403, "Kein Zugriff auf diesen Arbeitsbereich.")
                if (projects.any { it.org == s("orgId") && it.slug == s("slug") }) return error(409, "Projekt-Handle vergeben.")
                val project = Project("p${++seq}", s("orgId")!!, email, s("slug")!!, s("title")!!)
                projects += project
                json(201, buildJsonObject { put("id", project.id); put("slug", project.slug) })
            }
            method == "POST" && p.size == 3 && p[0] == "projects" && p[2] == "tours" -> {
                val project = projects.firstOrNull { it.id == p[1] && it.owner == email } ?: return error(404, "Projekt unbekannt.")
                val tour = Tour("t${++seq}", project, s("slug")!!, s("title")!!)
                tours[tour.id] = tour
                tour.fields["status"] = JsonPrimitive("draft")
                json(201, buildJsonObject { put("id", tour.id); put("slug", tour.slug) })
            }
            method == "POST" && p.size == 3 && p[0] == "tours" && p[2] == "nodes" -> {
                val tour = ownTour(p[1]) ?: return error(404, "Tour unbekannt.")
                val node = Node("n${++seq}", tour, s("title") ?: "", d("latitude"), d("longitude"))
                nodes[node.id] = node
                json(201, buildJsonObject { put("id", node.id) })
            }
            method == "POST" && p.size == 3 && p[0] == "tours" && p[2] == "edges" -> {
                val tour = ownTour(p[1]) ?: return error(404, "Tour unbekannt.")
                if (listOf("fromNodeId", "toNodeId").any { nodes[s(it)]?.tour != tour }) return error(422, "Knoten gehört nicht zur Tour.")
                val edge = Edge("e${++seq}", tour, req)
                edges += edge
                json(201, buildJsonObject { put("id", edge.id) })
            }
            method == "PATCH" && p.size == 2 && p[0] == "tours" -> {
                val tour = ownTour(p[1]) ?: return error(404, "Tour unbekannt.")
                tour.fields.putAll(req)
                json(200, JsonObject(tour.fields + ("id" to JsonPrimitive(tour.id))))
            }
            method == "POST" && p.size == 3 && p[0] == "nodes" && p[2] == "upload" -> {
                val node = nodes[p[1]]?.takeIf { it.tour.project.owner == email } ?: return error(404, "Knoten unbekannt.")
                val boundary = ex.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
                val parts = multipart(body, boundary)
                node.video = parts["file"] ?: return error(400, "Datei fehlt.")
                node.showsPeople = parts["zeigt_erkennbare_personen"]?.let { String(it) } == "1"
                node.consent = parts["dritte_einwilligung_dokumentiert"]?.let { String(it) } == "1"
                json(200, buildJsonObject { put("id", node.id); put("bytes", node.video!!.size) })
            }
            else -> error(404, "Unbekannter Pfad.")
        }
    }

    private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

    /** Name → content of each part; ISO-8859-1 keeps every byte as one char. */
    private fun multipart(body: ByteArray, boundary: String): Map<String, ByteArray> =
        String(body, Charsets.ISO_8859_1).split("--$boundary").drop(1).dropLast(1).associate { part ->
            val head = part.substringBefore("\r\n\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(head)!!.groupValues[1]
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }

    private fun play(method: String, p: List<String>, uri: URI): Reply {
        val published = tours.values.filter { it.fields["status"] == JsonPrimitive("published") }
        fun field(t: Tour, key: String) = (t.fields[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }
        return when {
            method == "GET" && p == listOf("nearby") -> {
                val q = uri.rawQuery.orEmpty().split('&').associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
                val lat = q.getValue("lat").toDouble()
                val lng = q.getValue("lng").toDouble()
                val found = published.mapNotNull { t ->
                    val tLat = field(t, "latitude")?.doubleOrNull ?: return@mapNotNull null
                    val tLng = field(t, "longitude")?.doubleOrNull ?: return@mapNotNull null
                    Triple(t, tLat to tLng, haversineMeters(lat, lng, tLat, tLng) / 1000)
                }.filter { it.third <= (q["radius_km"]?.toDouble() ?: 50.0) }.sortedBy { it.third }
                json(200, buildJsonObject {
                    put("tours", buildJsonArray {
                        found.forEach { (t, at, dist) ->
                            add(buildJsonObject {
                                put("orgId", t.project.org); put("projectSlug", t.project.slug); put("tourSlug", t.slug)
                                put("title", t.title); put("latitude", at.first); put("longitude", at.second); put("distanceKm", dist)
                            })
                        }
                    })
                })
            }
            method == "POST" && p.size == 3 && p[0] == "nodes" && p[2] == "view" ->
                if (p[1] in nodes) count(views, p[1]) else error(404, "Knoten unbekannt.")
            method == "POST" && p.size == 3 && p[0] == "edges" && p[2] == "traverse" ->
                if (edges.any { it.id == p[1] }) count(traversals, p[1]) else error(404, "Kante unbekannt.")
            method == "GET" && p.size == 3 -> {
                val tour = published.firstOrNull { it.project.org == p[0] && it.project.slug == p[1] && it.slug == p[2] }
                    ?: return error(404, "Tour nicht gefunden.")
                json(200, graph(tour))
            }
            else -> error(404, "Unbekannter Pfad.")
        }
    }

    private fun graph(tour: Tour): JsonObject = buildJsonObject {
        put("tour", buildJsonObject {
            put("id", tour.id); put("slug", tour.slug); put("title", tour.title)
            listOf("startNodeId", "endLinkUrl", "endLinkLabel").forEach { k -> tour.fields[k]?.let { put(k, it) } }
        })
        put("nodes", buildJsonArray {
            nodes.values.filter { it.tour == tour }.forEach { n ->
                add(buildJsonObject {
                    put("id", n.id); put("kind", "video"); put("title", n.title)
                    put("status", if (n.video != null) "ready" else "empty")
                    put("latitude", n.lat); put("longitude", n.lng)
                    if (n.video != null) put("playback", buildJsonObject { put("src", "$url/media/${n.id}"); put("type", "video/mp4") })
                })
            }
        })
        put("edges", buildJsonArray {
            val own = edges.filter { it.tour == tour }
            own.forEach { e ->
                val from = (e.req["fromNodeId"] as JsonPrimitive).content
                add(buildJsonObject {
                    put("id", e.id); put("fromNodeId", from); put("toNodeId", e.req["toNodeId"]!!)
                    put("label", e.req["label"] ?: JsonPrimitive(""))
                    put("ord", own.filter { (it.req["fromNodeId"] as JsonPrimitive).content == from }.indexOf(e))
                    put("isNext", (e.req["isNext"] as? JsonPrimitive)?.booleanOrNull ?: false)
                    put("appearAtMs", (e.req["appearAtMs"] as? JsonPrimitive)?.intOrNull)
                    put("hideAtMs", (e.req["hideAtMs"] as? JsonPrimitive)?.intOrNull)
                })
            }
        })
    }

    private fun count(counter: MutableMap<String, Int>, id: String): Reply {
        counter[id] = (counter[id] ?: 0) + 1
        return json(200, buildJsonObject { put("count", counter[id]) })
    }

    private fun tokens(email: String): Reply {
        val a = UUID.randomUUID().toString()
        val r = UUID.randomUUID().toString()
        access[a] = email
        refresh[r] = email
        return json(200, buildJsonObject {
            put("accessToken", a); put("refreshToken", r); put("expiresInS", 3600); put("email", email)
        })
    }

    private fun send(link: String) {
        mail += link
        println("[stub] mail link: $link")
    }

    companion object {
        /** Starts a server on [port] (0: any free port). */
        fun start(port: Int = 0) = StubServer(port)

        /** The one server at the `lumetour.server` setting, started on first use. */
        val shared: StubServer by lazy { start(URI(System.getProperty("lumetour.server")).port) }
    }
}
