package ev.mana.lumetour.android.data

import kotlinx.serialization.Serializable

/**
 * Serializable publish state of a tour: the remote identifiers, the node id assigned
 * to each scene and the scenes uploaded so far.
 */
@Serializable
data class PublishState(
    val tourId: String,
    val orgId: String,
    val projectSlug: String,
    val tourSlug: String,
    val nodeIdByScene: Map<String, String>,
    val uploadedScenes: List<String> = emptyList(),
)
