/*
 * Wraps the play API's HTTP calls: two suspend fetches that return parsed tour data, and two stat
 * reports that never block or fail the caller. Fetches share the base URL and client, and call
 * ensureOk before parsing so that an error status throws instead of being parsed as data. Stat
 * posts run on the injected scope.
 */
package ev.mana.lumetour.android.data

import ev.mana.core.net.manaHttpClient
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Thin Ktor/OkHttp client for the public play surface. The traversal stats are
 * fire-and-forget: failures are swallowed.
 */
class PlayClient(
    baseUrl: String = "https://play-api.example",
    private val http: HttpClient = manaHttpClient(OkHttp.create()),
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO),
) : TourStatsReporting {
    private val base = baseUrl.trimEnd('/')

    /** Fetch the published tour graph for a (org, project, tour) slug triple. */
    suspend fun fetchTour(org: String, project: String, tour: String): TourGraph {
        val resp: HttpResponse = http.get("$base/api/v1/play/$org/$project/$tour") {
            header(HttpHeaders.Accept, "application/json")
        }
        ensureOk(resp)
        return resp.body()
    }

    /** Published tours around a location. */
    suspend fun fetchNearby(lat: Double, lng: Double, radiusKm: Int = 50): List<NearbyTour> {
        val resp: HttpResponse = http.get("$base/api/v1/play/nearby") {
            parameter("lat", lat.toString())
            parameter("lng", lng.toString())
            parameter("radius_km", radiusKm.toString())
            header(HttpHeaders.Accept, "application/json")
        }
        ensureOk(resp)
        // The endpoint wraps the list in a NearbyResponse object, so the tours field is unwrapped
        // here.
        return resp.body<NearbyResponse>().tours
    }

    // ---- Fire-and-forget traversal stats ----

    override fun nodeViewed(nodeId: String) {
        // The caller returns at once, runCatching swallows network errors, and the response status
        // is never checked.
        scope.launch { runCatching { http.post("$base/api/v1/play/nodes/$nodeId/view") } }
    }

    override fun edgeTraversed(edgeId: String) {
        scope.launch { runCatching { http.post("$base/api/v1/play/edges/$edgeId/traverse") } }
    }

    private suspend fun ensureOk(resp: HttpResponse) {
        // Any status outside 200..299, such as 304 or 404, throws with its code and body text.
        if (resp.status.value !in 200..299) {
            throw PlayHttpException(resp.status.value, resp.bodyAsText())
        }
    }
}
