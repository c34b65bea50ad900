/*
 * Holds a serializable tour draft with its scenes, optional start scene id, timestamps, end link
 * and publish state; a draft built without an id gets a random UUID.
 */
package ev.mana.lumetour.android.data

import java.util.UUID
import kotlinx.serialization.Serializable

/** A set of scenes plus metadata. */
@Serializable
data class TourDraft(
    val id: String = UUID.randomUUID().toString(),
    val title: String = "Neue Tour",
    val scenes: List<DraftScene> = emptyList(),
    val startSceneId: String? = null,
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
    val endLinkUrl: String? = null,
    val endLinkLabel: String? = null,
    val publish: PublishState? = null,
) {
    /**
     * Linear search that returns the first scene with a matching id, or null; if ids repeat, later
     * duplicates are never returned.
     */
    fun scene(id: String): DraftScene? = scenes.firstOrNull { it.id == id }
}
