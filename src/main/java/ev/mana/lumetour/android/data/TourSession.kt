package ev.mana.lumetour.android.data

/**
 * Pure (no Android/UI) in-memory play engine for a downloaded [TourGraph].
 *
 * It holds a single [currentId], a back-[history] stack, and renders the current
 * node's choices by filtering `graph.edges` on `fromNodeId == currentId`.
 *
 * @param startAt optional override of the start node id. If it isn't in the graph,
 *   the session falls back to [TourGraph][ev.mana.lumetour.android.data.TourGraph]
 *   `.tour.startNodeId`, then to the first node. An empty graph plays as a dead end.
 */
class TourSession(
    val graph: TourGraph,
    private val reporter: TourStatsReporting? = null,
    startAt: String? = null,
) {
    /**
     * If two nodes share an id, the later one in the list wins here.
     */
    private val byId: Map<String, PlayNode> = graph.nodes.associateBy { it.id }

    var currentId: String? = null
        private set
    private val historyStack: MutableList<String> = mutableListOf()

    /** The ids visited so far (oldest first), for back navigation. */
    val history: List<String> get() = historyStack

    init {
        // An override that isn't a node id is ignored, not an error.
        val initial = startAt?.takeIf { byId.containsKey(it) }
            ?: startId(graph)
        // With no start id at all, currentId stays null and history empty, so choices are empty
        // and isEnd is true.
        if (initial != null) enter(initial)
    }

    val current: PlayNode? get() = currentId?.let { byId[it] }

    /** All outgoing edges of the current node, stable-sorted by [PlayEdge.ord]. */
    val choices: List<PlayEdge>
        get() = currentId
            ?.let { id -> graph.edges.filter { it.fromNodeId == id }.sortedBy { it.ord } }
            ?: emptyList()

    /** Branch choices of the current node (edges whose `isNext` is false). */
    val branches: List<PlayEdge> get() = choices.filter { !it.isNext }

    /**
     * The first "Next" continuation of the current node (an edge whose `isNext`
     * is true). Null at an end of the narrative; [isEnd] is true then too.
     */
    val nextEdge: PlayEdge? get() = choices.firstOrNull { it.isNext }

    /**
     * Only "Next" edges count, so a node offering branches but no Next edge is still an end.
     */
    val isEnd: Boolean get() = nextEdge == null

    /**
     * Whether the walk can go back: it has stepped off the start node (history
     * has more than one entry). On the start node ([history].size == 1) there is
     * nowhere to go "back" to, so this is false.
     */
    val canGoBack: Boolean get() = historyStack.size > 1

    /** Node lookup by id, for "go to" target titles / coordinates. */
    fun node(id: String): PlayNode? = byId[id]

    /**
     * The map-pin coordinate for [edge]'s target node, derived from the target's
     * [PlayNode.latitude] and [PlayNode.longitude]. Null when the target is unknown
     * or has no stored lat/lon.
     */
    fun targetCoordinate(edge: PlayEdge): Pair<Double, Double>? {
        val target = byId[edge.toNodeId] ?: return null
        val lat = target.latitude ?: return null
        val lon = target.longitude ?: return null
        return lat to lon
    }

    /** True when at least one current choice resolves to a map pin; edges to
     * location-less targets simply get no pin. */
    val hasLocatedChoices: Boolean get() = choices.any { targetCoordinate(it) != null }

    /**
     * Follow [edge] to its target, reporting the traversal and pushing the target
     * onto the back-stack.
     */
    fun choose(edge: PlayEdge) {
        // Reported before entering, so each edge event comes just before its target's nodeViewed.
        reporter?.edgeTraversed(edge.id)
        enter(edge.toNodeId)
    }

    /**
     * Walk backward one step. No-op at the start. Pops the current node and lands
     * on the previous history entry.
     */
    fun back() {
        if (!canGoBack) return
        // canGoBack guarantees at least one entry remains, so the previous node is never null
        // here; going back reports no view.
        historyStack.removeAt(historyStack.lastIndex)
        currentId = historyStack.lastOrNull()
    }

    /** Return to the start node and clear history — "start over". */
    fun restart() {
        historyStack.clear()
        currentId = null
        // The startAt override is not reused; restart goes to the tour's start node or the first
        // node.
        startId(graph)?.let { enter(it) }
    }

    /**
     * Always pushes, even for an already-visited node, so cycles add repeated history entries and
     * repeated views.
     */
    private fun enter(nodeId: String) {
        currentId = nodeId
        historyStack.add(nodeId)
        reporter?.nodeViewed(nodeId)
    }

    private fun startId(graph: TourGraph): String? =
        graph.tour.startNodeId ?: graph.nodes.firstOrNull()?.id
}
