/*
 * Serializable media source; type defaults to empty, while poster and duration default to null.
 */
package ev.mana.lumetour.android.data

import kotlinx.serialization.Serializable

@Serializable
data class Playback(
    val src: String,
    val type: String = "",
    val poster: String? = null,
    val durationMs: Int? = null,
)
