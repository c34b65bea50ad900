package ev.mana.lumetour.android.data

import kotlinx.serialization.Serializable

/**
 * A choice from one node to another. [isNext] marks the node's "Next" continuation; [ord] orders
 * the choices; [appearAtMs]/[hideAtMs] bound when the choice shows (null = no bound).
 */
@Serializable
data class PlayEdge(
    val id: String,
    val fromNodeId: String,
    val toNodeId: String,
    val label: String = "",
    val ord: Int = 0,
    val isNext: Boolean = false,
    val appearAtMs: Int? = null,
    val hideAtMs: Int? = null,
)
