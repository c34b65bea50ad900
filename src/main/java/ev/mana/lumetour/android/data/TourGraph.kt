package ev.mana.lumetour.android.data

import kotlinx.serialization.Serializable

/**
 * Everything needed to play one tour: the tour itself plus its nodes and edges.
 */
@Serializable
data class TourGraph(
    val tour: PlayTour,
    val nodes: List<PlayNode> = emptyList(),
    val edges: List<PlayEdge> = emptyList(),
)
