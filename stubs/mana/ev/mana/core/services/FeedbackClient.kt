// Stand-in for the mana-kotlin library (ev.mana.core.services), written from the app's calls.
package ev.mana.core.services

import ev.mana.core.auth.AuthClient
import ev.mana.core.auth.AuthStatus
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

/** Sends a wish or a bug report, tagged with the app, its version and the signed-in email. */
class FeedbackClient(
    private val http: HttpClient,
    private val auth: AuthClient,
    private val appName: String,
    private val versionName: String?,
) {
    suspend fun send(kind: String, text: String) {
        val email = (auth.status.value as? AuthStatus.SignedIn)?.email
        val resp = http.post("${auth.baseUrl}/feedback") {
            contentType(ContentType.Application.Json)
            setBody(mapOf("app" to appName, "version" to versionName, "kind" to kind, "text" to text, "email" to email))
        }
        if (resp.status.value !in 200..299) error("Senden fehlgeschlagen (HTTP ${resp.status.value}): ${resp.bodyAsText().take(120)}")
    }
}
