/*
 * Serializable tour record; start node and closing link fields default to null when absent.
 */
package ev.mana.lumetour.android.data

import kotlinx.serialization.Serializable

@Serializable
data class PlayTour(
    val id: String,
    val slug: String,
    val title: String,
    val startNodeId: String? = null,
    val endLinkUrl: String? = null,
    val endLinkLabel: String? = null,
)
