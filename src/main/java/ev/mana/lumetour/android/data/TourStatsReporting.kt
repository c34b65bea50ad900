package ev.mana.lumetour.android.data

/**
 * Reporting hook for [TourSession]: called when an edge is walked and when a
 * node is viewed.
 */
interface TourStatsReporting {
    /**
     * Called only from choose, once per edge walked.
     */
    fun edgeTraversed(edgeId: String)
    fun nodeViewed(nodeId: String)
}
