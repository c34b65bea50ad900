/*
 * Builds a fixed, in-memory tour graph that needs no backend. It has three ready video nodes, and
 * the start node "demo-a" branches to "demo-b" or "demo-c". All three nodes stream the same HLS
 * playlist, so the branches differ only by their titles.
 */
package ev.mana.lumetour.android.ui.watch

import ev.mana.lumetour.android.data.PlayEdge
import ev.mana.lumetour.android.data.PlayNode
import ev.mana.lumetour.android.data.PlayTour
import ev.mana.lumetour.android.data.Playback
import ev.mana.lumetour.android.data.TourGraph

/**
 * A small built-in branching tour with a public test HLS stream as its content, so one can click
 * through a branching tour without access to the backend.
 */
object DemoTour {
    private const val HLS_STREAM =
        "https://devstreaming-cdn.apple.com/videos/streaming/examples/" +
            "img_bipbop_adv_example_ts/master.m3u8"

    /**
     * Each call returns a new TourGraph. Only two edges exist, and both leave "demo-a", so no edge
     * leaves "demo-b" or "demo-c".
     */
    fun graph(): TourGraph = TourGraph(
        tour = PlayTour(
            id = "demo",
            slug = "demo",
            title = "Demo-Tour",
            startNodeId = "demo-a",
            endLinkUrl = "https://demo-app.example",
            endLinkLabel = "Mehr über LumeTour",
        ),
        nodes = listOf(
            PlayNode(id = "demo-a", kind = "video", title = "Start: wohin?",
                status = "ready",
                playback = Playback(HLS_STREAM, "application/vnd.apple.mpegurl", null, null)),
            PlayNode(id = "demo-b", kind = "video", title = "Du hast links gewählt",
                status = "ready",
                playback = Playback(HLS_STREAM, "application/vnd.apple.mpegurl", null, null)),
            PlayNode(id = "demo-c", kind = "video", title = "Du hast rechts gewählt",
                status = "ready",
                playback = Playback(HLS_STREAM, "application/vnd.apple.mpegurl", null, null)),
        ),
        edges = listOf(
            PlayEdge("demo-a-b", "demo-a", "demo-b",
                "Nach links", 0, false),
            PlayEdge("demo-a-c", "demo-a", "demo-c",
                "Nach rechts", 1, false),
        ),
    )
}
