package ev.mana.lumetour.android.ui.watch

import ev.mana.lumetour.android.data.PlayEdge
import ev.mana.lumetour.android.data.PlayNode
import ev.mana.lumetour.android.data.PlayTour
import ev.mana.lumetour.android.data.Playback
import ev.mana.lumetour.android.data.TourGraph

/**
 * En lille indbygget forgrenet tour med en offentlig test-HLS-stream som indhold, så man kan
 * klikke sig gennem en forgrenet tour uden adgang til backenden.
 */
object DemoTour {
    /**
     * The two literals join at compile time, so this stays a const.
     */
    private const val HLS_1 =
        "https://devstreaming-cdn.apple.com/videos/streaming/examples/" +
            "img_bipbop_adv_example_ts/master.m3u8"

    /**
     * All three nodes share one stream, and only the root demo-a has outgoing edges. Either choice
     * therefore leads to a node with no further choices, which is the tour's end.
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
                playback = Playback(HLS_1, "application/vnd.apple.mpegurl", null, null)),
            PlayNode(id = "demo-b", kind = "video", title = "Du hast links gewählt",
                status = "ready",
                playback = Playback(HLS_1, "application/vnd.apple.mpegurl", null, null)),
            PlayNode(id = "demo-c", kind = "video", title = "Du hast rechts gewählt",
                status = "ready",
                playback = Playback(HLS_1, "application/vnd.apple.mpegurl", null, null)),
        ),
        edges = listOf(
            PlayEdge("demo-a-b", "demo-a", "demo-b",
                "Nach links", 0, false),
            PlayEdge("demo-a-c", "demo-a", "demo-c",
                "Nach rechts", 1, false),
        ),
    )
}
