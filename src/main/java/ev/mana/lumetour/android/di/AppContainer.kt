package ev.mana.lumetour.android.di

import android.content.Context
import ev.mana.core.auth.AuthClient
import ev.mana.core.auth.TokenStore
import ev.mana.core.net.manaHttpClient
import ev.mana.core.services.FeedbackClient
import ev.mana.lumetour.android.data.AuthoringClient
import ev.mana.lumetour.android.data.DraftStore
import ev.mana.lumetour.android.data.PlayClient
import ev.mana.tokens.ManaTheme
import ev.mana.ui.ManaAvatarImageStore
import ev.mana.ui.ManaOnboardingStore
import ev.mana.ui.ManaThemeStore
import ev.mana.ui.ManaTokenStore
import ev.mana.ui.ThemePassClient
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Manual composition root: builds the shared transport + auth + the
 * Play/authoring clients, everything constructed explicitly here.
 */
class AppContainer(context: Context) {
    /**
     * Keep only the application context, because this container outlives any single Activity.
     */
    private val appContext = context.applicationContext

    /**
     * One HTTP client with an OkHttp engine, shared by every client built below.
     */
    private val http: HttpClient = manaHttpClient(OkHttp.create())

    /** One server for auth, play and authoring when the `lumetour.server` setting names it. */
    private val server: String? = System.getProperty("lumetour.server")

    val tokenStore: TokenStore = ManaTokenStore(appContext)
    /**
     * Property initializers run top to bottom, so tokenStore and auth must be declared before the
     * clients that take auth.
     */
    val auth = AuthClient(http, server ?: AUTH_URL, tokenStore)
    val avatarStore = ManaAvatarImageStore(http, auth)
    val playClient = server?.let { PlayClient(it, http) } ?: PlayClient(http = http)
    val authoring = server?.let { AuthoringClient(http, auth, it) } ?: AuthoringClient(http, auth)
    /** Offline draft store. */
    val draftStore = DraftStore(appContext)
    /** First-run onboarding persistence. */
    val onboarding = ManaOnboardingStore(appContext, "lumetour-onboarding")
    /** Feedback/report channel for app_name "lumetour", tagged with the installed version name if readable. */
    val feedback = FeedbackClient(
        http, auth, "lumetour",
        try { appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName } catch (_: Throwable) { null },
    )
    /**
     * App-scoped theme store, defaulting to LEINWAND. The theme-pass client
     * reconciles it with the server just below.
     */
    val themeStore = ManaThemeStore(appContext, "lumetour", ManaTheme.LEINWAND.id)
    val themePass = ThemePassClient(http, auth)

    /**
     * This init block sits after themeStore and themePass, so both are already initialized when
     * the sync launches.
     */
    init {
        // Fire-and-forget: converge local and server-chosen theme without blocking app start.
        MainScope().launch { themeStore.syncThemePass(themePass) }
    }

    companion object {
        const val AUTH_URL = "https://auth.sample.example"
    }
}
