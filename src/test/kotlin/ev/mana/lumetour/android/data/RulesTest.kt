/*
 * Checks the pure rules behind drafting and playing tours: slug making, scene numbering, turning a
 * TourDraft into a TourGraph, and the TourSession play engine. Each test builds a small draft or
 * graph in memory with the builders below, calls one function and compares the whole result. A
 * change to any rule therefore shows up as an exact mismatch. The session test also records the
 * reporter callbacks in order, tying each navigation call to the stats events it emits.
 */
package ev.mana.lumetour.android.data

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules the jobs rest on: slugs, scene numbers, the draft's graph, the play engine. */
class RulesTest {
    @Test
    fun slug() {
        // Accents become plain letters and punctuation is dropped, so "Café Paris!" gives
        // "cafe-paris".
        assertEquals("cafe-paris", lumetourSlug("Café Paris!"))
        // Runs of spaces and dashes collapse to one hyphen and both ends are trimmed; "ß" becomes
        // a separator, giving "stra-e".
        assertEquals("uber-stra-e-1", lumetourSlug("  Über -- Straße 1 "))
        // Sixty letters are cut to a slug of 50 characters.
        assertEquals(50, lumetourSlug("a".repeat(60)).length)
        // Input with no usable character falls back to the default "tour".
        assertEquals("tour", lumetourSlug("!!! ???"))
        // Text with no Latin letters gives the passed fallback instead.
        assertEquals("x", lumetourSlug("東京", fallback = "x"))
    }

    /**
     * Both edge builders derive ids from the target, "n-b" for a Next edge and "b-b" for a branch;
     * a branch is labelled with its target id.
     */
    private fun scene(id: String, vararg branches: DraftBranch) = DraftScene(id = id, branches = branches.toList())
    private fun next(to: String) = DraftBranch(id = "n-$to", targetSceneId = to, label = "Weiter", isNext = true)
    private fun branch(to: String) = DraftBranch(id = "b-$to", targetSceneId = to, label = to)

    @Test
    fun sceneNumbers() {
        val draft = TourDraft(
            scenes = listOf(
                scene("a", next("b"), branch("c")), scene("b", branch("d")), scene("c", next("e")),
                scene("d"), scene("e"), scene("f"),
            ),
            startSceneId = "a",
        )
        // Trace: start a is 1 and its Next b is 2; a's branch c is 1.1 and b's branch d is 2.1;
        // c's Next e is 1.1.1; f, which no scene reaches, takes its list position, 6.
        assertEquals(
            mapOf("a" to "1", "b" to "2", "c" to "1.1", "d" to "2.1", "e" to "1.1.1", "f" to "6"),
            sceneNumbers(draft),
        )
        // The loop back from y to x is not followed again, so numbering ends with x as 1 and y as
        // 2.
        val cycle = TourDraft(scenes = listOf(scene("x", next("y")), scene("y", next("x"))))
        assertEquals(mapOf("x" to "1", "y" to "2"), sceneNumbers(cycle))
        assertEquals(emptyMap<String, String>(), sceneNumbers(TourDraft()))
    }

    @Test
    fun draftGraph() {
        val dir = File("/tmp/media")
        val draft = TourDraft(
            id = "d", title = "T", startSceneId = "s2", endLinkUrl = "https://x.example",
            scenes = listOf(
                DraftScene(id = "s1", title = "Eins", videoFilename = "s1.mp4", latitude = 1.0, longitude = 2.0,
                    branches = listOf(branch("s2"), next("s2").copy(appearAtMs = 1000, hideAtMs = 5000))),
                DraftScene(id = "s2"),
            ),
        )
        val g = draft.toTourGraph(dir)
        assertEquals("s2", g.tour.startNodeId)
        assertEquals("https://x.example", g.tour.endLinkUrl)
        // A scene's video becomes a file URI inside the given media folder, with the type
        // video/mp4.
        assertEquals(Playback(File(dir, "s1.mp4").toURI().toString(), "video/mp4"), g.nodes[0].playback)
        // A scene with a video is "ready"; one without is "empty" and has no playback.
        assertEquals("ready" to "empty", g.nodes[0].status to g.nodes[1].status)
        assertNull(g.nodes[1].playback)
        // Each edge keeps its branch id, source scene, target and label, and takes ord from its
        // position in the branch list; only the Next edge carries the 1000 to 5000 ms window.
        assertEquals(
            listOf(PlayEdge("b-s2", "s1", "s2", "s2", 0, false), PlayEdge("n-s2", "s1", "s2", "Weiter", 1, true, 1000, 5000)),
            g.edges,
        )
        // With no startSceneId, the first scene becomes the start node.
        assertEquals("s1", TourDraft(scenes = listOf(DraftScene(id = "s1"))).toTourGraph(dir).tour.startNodeId)
    }

    @Test
    fun session() {
        val events = mutableListOf<String>()
        val reporter = object : TourStatsReporting {
            override fun edgeTraversed(edgeId: String) { events += "edge $edgeId" }
            override fun nodeViewed(nodeId: String) { events += "node $nodeId" }
        }
        val graph = TourGraph(
            PlayTour("t", "t", "T", startNodeId = "b"),
            listOf(PlayNode("a"), PlayNode("b"), PlayNode("c", latitude = 1.0, longitude = 2.0), PlayNode("d")),
            listOf(PlayEdge("next", "b", "d", ord = 1, isNext = true), PlayEdge("left", "b", "c", ord = 0), PlayEdge("on", "c", "a")),
        )
        // A known startAt wins, an unknown one falls back to the tour's start node, and a tour
        // without one starts at the first node.
        assertEquals("c", TourSession(graph, startAt = "c").currentId)
        assertEquals("b", TourSession(graph, startAt = "nope").currentId)
        assertEquals("a", TourSession(graph.copy(tour = graph.tour.copy(startNodeId = null))).currentId)
        // With no nodes there is no current node, and the session is an end with no choices.
        TourSession(graph.copy(nodes = emptyList(), tour = graph.tour.copy(startNodeId = null))).let {
            assertNull(it.current)
            assertTrue(it.isEnd && it.choices.isEmpty())
        }

        val s = TourSession(graph, reporter)
        // Choices are sorted by ord, so "left" (0) comes before "next" (1); the Next edge is split
        // off from the branches.
        assertEquals(listOf("left", "next"), s.choices.map { it.id })
        assertEquals("next", s.nextEdge?.id)
        assertEquals(listOf("left"), s.branches.map { it.id })
        assertFalse(s.canGoBack)
        assertEquals(1.0 to 2.0, s.targetCoordinate(s.branches[0]))
        s.choose(s.branches[0])
        assertEquals("c", s.currentId)
        // Node c has only the non-Next edge "on", and the session counts it as an end.
        assertTrue("only Next edges continue", s.isEnd)
        s.back()
        assertEquals("b", s.currentId)
        s.choose(s.nextEdge!!)
        // Restart puts the session back on the start node and resets the history to that node
        // alone.
        s.restart()
        assertEquals(listOf("b"), s.history)
        // The start node is reported once when the session is built; back reports nothing, and
        // restart reports b again.
        assertEquals(listOf("node b", "edge left", "node c", "edge next", "node d", "node b"), events)
    }
}
