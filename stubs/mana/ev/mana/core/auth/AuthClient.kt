// Stand-in for the mana-kotlin library (ev.mana.core.auth), written from the app's calls. It talks
// to the auth part of the replacement server in stubs/server.
package ev.mana.core.auth

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** A signed-in session as it is kept between starts. */
@Serializable
data class StoredSession(
    val email: String,
    val accessToken: String,
    val refreshToken: String,
    val expiresAtMs: Long,
)

/** Where the session is kept. */
interface TokenStore {
    fun read(): StoredSession?
    fun write(session: StoredSession?)
}

sealed class AuthStatus {
    data object SignedOut : AuthStatus()
    data class SignedIn(val email: String) : AuthStatus()
}

sealed class RegisterOutcome {
    data class AwaitingVerification(val email: String) : RegisterOutcome()
    data object SignedIn : RegisterOutcome()
    data class Failed(val error: Throwable) : RegisterOutcome()
}

/** A refused auth call; the message is the server's readable reason. */
class AuthException(message: String) : RuntimeException(message)

class AuthClient(
    private val http: HttpClient,
    baseUrl: String,
    private val tokenStore: TokenStore,
) {
    val baseUrl = baseUrl.trimEnd('/')
    private val _status = MutableStateFlow<AuthStatus>(AuthStatus.SignedOut)
    val status: StateFlow<AuthStatus> = _status.asStateFlow()

    @Serializable
    private data class TokenReply(
        val accessToken: String,
        val refreshToken: String,
        val expiresInS: Long,
        val email: String,
    )

    /** Restores the kept session, if any. */
    suspend fun bootstrap() {
        tokenStore.read()?.let { _status.value = AuthStatus.SignedIn(it.email) }
    }

    /** The access token, refreshed first when it runs out within the next 30 s. */
    suspend fun freshAccessToken(): String {
        val session = tokenStore.read() ?: throw AuthException("Nicht angemeldet — bitte zuerst anmelden.")
        if (session.expiresAtMs > System.currentTimeMillis() + 30_000) return session.accessToken
        val resp = post("/auth/refresh", mapOf("refreshToken" to session.refreshToken))
        if (resp.status.value == 401) {
            keep(null)
            throw AuthException("Sitzung abgelaufen — bitte neu anmelden.")
        }
        return keep(resp.body<TokenReply>())!!.accessToken
    }

    suspend fun signIn(email: String, password: String) {
        keep(post("/auth/login", mapOf("email" to email, "password" to password)).body<TokenReply>())
    }

    suspend fun signOut() {
        tokenStore.read()?.let { s -> runCatching { post("/auth/logout", mapOf("refreshToken" to s.refreshToken)) } }
        keep(null)
    }

    suspend fun register(email: String, password: String, name: String?, verifyUrl: String): RegisterOutcome =
        try {
            val body = mapOf("email" to email, "password" to password, "name" to (name ?: ""), "verifyUrl" to verifyUrl)
            val reply = Json.parseToJsonElement(post("/auth/register", body).bodyAsText()).jsonObject
            if (reply["accessToken"] != null) {
                keep(Json.decodeFromJsonElement(TokenReply.serializer(), reply))
                RegisterOutcome.SignedIn
            } else {
                RegisterOutcome.AwaitingVerification(reply["email"]?.jsonPrimitive?.content ?: email)
            }
        } catch (e: Exception) {
            RegisterOutcome.Failed(e)
        }

    /** Asks for an email with a link to [resetUrl] carrying a reset token. */
    suspend fun requestPasswordReset(email: String, resetUrl: String) {
        post("/auth/password/reset-request", mapOf("email" to email, "resetUrl" to resetUrl))
    }

    suspend fun confirmPasswordReset(token: String, password: String) {
        post("/auth/password/reset", mapOf("token" to token, "password" to password))
    }

    private fun keep(reply: TokenReply?): StoredSession? {
        val session = reply?.let {
            StoredSession(it.email, it.accessToken, it.refreshToken, System.currentTimeMillis() + it.expiresInS * 1000)
        }
        tokenStore.write(session)
        _status.value = session?.let { AuthStatus.SignedIn(it.email) } ?: AuthStatus.SignedOut
        return session
    }

    /** POSTs [body] as JSON; a refused call throws with the server's `error` text. */
    private suspend fun post(path: String, body: Map<String, String>): HttpResponse {
        val resp = http.post("$baseUrl$path") {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        if (resp.status.value !in 200..299) {
            val text = resp.bodyAsText()
            val reason = runCatching { Json.parseToJsonElement(text).jsonObject["error"]?.jsonPrimitive?.content }.getOrNull()
            throw AuthException(reason ?: "Anfrage fehlgeschlagen (HTTP ${resp.status.value}).")
        }
        return resp
    }
}
