// Stand-in for the mana-kotlin library (ev.mana.core.net), written from the app's calls.
package ev.mana.core.net

import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/** The one JSON setup: unknown keys are skipped, defaults (such as generated ids) are written. */
val manaJson: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/** A Ktor client on [engine] that reads and writes JSON bodies through [manaJson]. */
fun manaHttpClient(engine: HttpClientEngine): HttpClient = HttpClient(engine) {
    install(ContentNegotiation) { json(manaJson) }
}
