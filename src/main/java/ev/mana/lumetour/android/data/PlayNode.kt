/*
 * Describes one playable node for kotlinx serialization; omitted fields decode to the defaults
 * below.
 */
package ev.mana.lumetour.android.data

import kotlinx.serialization.Serializable

@Serializable
data class PlayNode(
    val id: String,
    val kind: String = "video",
    val title: String? = null,
    val status: String = "ready",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val playback: Playback? = null,
) {
    /**
     * Needs both coordinates; a node with only latitude reports no location.
     */
    val hasLocation: Boolean get() = latitude != null && longitude != null
}
