// Stand-in for the mana-kotlin library (ev.mana.ui): what the app keeps on the device, and the
// theme-pass client. Written from the app's calls.
package ev.mana.ui

import android.content.Context
import ev.mana.core.auth.AuthClient
import ev.mana.core.auth.StoredSession
import ev.mana.core.auth.TokenStore
import ev.mana.core.net.manaJson
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Keeps the signed-in session in the app's private preferences. */
class ManaTokenStore(context: Context) : TokenStore {
    private val prefs = context.getSharedPreferences("mana-auth", Context.MODE_PRIVATE)

    override fun read(): StoredSession? =
        prefs.getString("session", null)?.let { runCatching { manaJson.decodeFromString(StoredSession.serializer(), it) }.getOrNull() }

    override fun write(session: StoredSession?) {
        prefs.edit().apply {
            if (session == null) remove("session") else putString("session", manaJson.encodeToString(StoredSession.serializer(), session))
        }.commit()
    }
}

/** Whether the first-run onboarding [name] was seen. */
class ManaOnboardingStore(context: Context, name: String) {
    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)
    private val _seen = MutableStateFlow(prefs.getBoolean("seen", false))
    val seen: Flow<Boolean> = _seen.asStateFlow()

    suspend fun markSeen() {
        prefs.edit().putBoolean("seen", true).commit()
        _seen.value = true
    }
}

enum class ManaThemeMode(val label: String) { SYSTEM("System"), LIGHT("Hell"), DARK("Dunkel") }

/** The chosen palette and light/dark mode of app [appName], kept across restarts. */
class ManaThemeStore(context: Context, appName: String, defaultThemeId: String) {
    private val prefs = context.getSharedPreferences("mana-theme-$appName", Context.MODE_PRIVATE)
    private val _themeId = MutableStateFlow(prefs.getString("theme", null) ?: defaultThemeId)
    private val _mode = MutableStateFlow(ManaThemeMode.valueOf(prefs.getString("mode", null) ?: ManaThemeMode.SYSTEM.name))
    val themeId: StateFlow<String> = _themeId.asStateFlow()
    val mode: StateFlow<ManaThemeMode> = _mode.asStateFlow()

    fun setTheme(id: String) {
        prefs.edit().putString("theme", id).apply()
        _themeId.value = id
    }

    fun setMode(mode: ManaThemeMode) {
        prefs.edit().putString("mode", mode.name).apply()
        _mode.value = mode
    }

    /** Takes the palette that the account's theme pass sets; without one the local choice stays. */
    suspend fun syncThemePass(client: ThemePassClient) {
        runCatching { client.passThemeId() }.getOrNull()?.let(::setTheme)
    }
}

/** Asks the server which palette the signed-in account's theme pass sets (null: none). */
class ThemePassClient(private val http: HttpClient, private val auth: AuthClient) {
    suspend fun passThemeId(): String? {
        val token = auth.freshAccessToken()
        val resp = http.get("${auth.baseUrl}/theme-pass") { header(HttpHeaders.Authorization, "Bearer $token") }
        if (resp.status.value !in 200..299) return null
        return manaJson.parseToJsonElement(resp.bodyAsText()).jsonObject["themeId"]?.jsonPrimitive
            ?.takeIf { it.isString }?.content
    }
}

/** The account's avatar source for [ManaAccountScreen]; the stand-in has no avatars to load. */
class ManaAvatarImageStore(val http: HttpClient, val auth: AuthClient)
