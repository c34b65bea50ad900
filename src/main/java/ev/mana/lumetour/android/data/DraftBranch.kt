package ev.mana.lumetour.android.data

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Each new branch, and one decoded without an id, gets a fresh random UUID.
 */
@Serializable
data class DraftBranch(
    val id: String = UUID.randomUUID().toString(),
    val targetSceneId: String,
    val label: String,
    /** Overlay show/hide window (ms). null = no bound. */
    val appearAtMs: Int? = null,
    val hideAtMs: Int? = null,
    /** Marks the scene's main onward edge (the next-steps edge). */
    val isNext: Boolean = false,
)
