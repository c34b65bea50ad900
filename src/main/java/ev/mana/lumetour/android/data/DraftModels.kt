package ev.mana.lumetour.android.data

import java.io.File

/**
 * Numbering pass for the scene-number badges.
 *
 * Earth branch (chosen `is_next` edge per scene, followed from the start scene) gets integer
 * depth: `1`, `2`, …
 * Moon branches (the other edges) get dotted depth: `1.1`, `1.2.1.2.3`, … recursively.
 * Scenes not reached this way still get a fallback number (their position in the scene list).
 */
fun sceneNumbers(draft: TourDraft): Map<String, String> {
    // If two scenes share an id, the later scene's branch list wins.
    val edgesOf: Map<String, List<DraftBranch>> = draft.scenes.associate { it.id to it.branches }

    // Earth node(s) — the integer-depth spine.
    val startId = draft.startSceneId ?: draft.scenes.firstOrNull()?.id ?: return emptyMap()
    val earthSpine = mutableListOf<String>()
    var current: String? = startId
    val visited = HashSet<String>()
    // The visited set stops an is_next cycle: A→B→A gives the spine A, B and ends.
    while (current != null && current !in visited) {
        visited += current
        earthSpine += current
        val nextEdge = edgesOf[current]?.firstOrNull { it.isNext }
        current = nextEdge?.targetSceneId
    }
    val numbers = HashMap<String, String>()
    val earthIds = earthSpine.toHashSet()
    // Spine scenes are numbered by position: start is 1, its next is 2.
    earthSpine.forEachIndexed { i, id -> numbers[id] = (i + 1).toString() }

    // Walk every node breadth-first, attaching dotted children to each.
    val queue = ArrayDeque<String>().apply { addAll(earthSpine) }
    while (queue.isNotEmpty()) {
        val parentId = queue.removeFirst()
        val parentNum = numbers[parentId] ?: continue
        val edges = edgesOf[parentId].orEmpty()
        // Only spine scenes skip their is_next edge. Off-spine scenes number it like any other
        // branch.
        val nextEdgeTo = if (parentId in earthIds) edges.firstOrNull { it.isNext }?.targetSceneId else null
        var branchIdx = 0
        for (edge in edges) {
            if (edge.targetSceneId == nextEdgeTo) continue
            // A scene keeps the number from where breadth-first order first reaches it. branchIdx
            // counts only newly numbered targets, so parent 2 with new targets X and Y gives 2.1
            // and 2.2.
            if (edge.targetSceneId in numbers) continue
            branchIdx += 1
            numbers[edge.targetSceneId] = "$parentNum.$branchIdx"
            queue.add(edge.targetSceneId)
        }
    }

    // Orphans (unreachable from start) — label in declared order.
    draft.scenes.forEachIndexed { i, s ->
        if (s.id !in numbers) numbers[s.id] = (i + 1).toString()
    }
    return numbers
}

fun TourDraft.toTourGraph(videoBaseDir: File): TourGraph {
    val nodes = scenes.map { scene ->
        val playback = scene.videoFilename?.let {
            val videoUrl = File(videoBaseDir, it).toURI().toString()
            val posterUrl = scene.posterFilename?.let { p -> File(videoBaseDir, p).toURI().toString() }
            Playback(src = videoUrl, type = "video/mp4", poster = posterUrl)
        }
        PlayNode(
            id = scene.id,
            kind = "video",
            title = scene.title,
            status = if (scene.videoFilename == null) "empty" else "ready",
            latitude = scene.latitude,
            longitude = scene.longitude,
            playback = playback,
        )
    }
    // ord is the branch's position in its scene's list, so reordering branches changes
    // it.
    val edges = scenes.flatMap { scene ->
        scene.branches.mapIndexed { i, b ->
            PlayEdge(
                id = b.id,
                fromNodeId = scene.id,
                toNodeId = b.targetSceneId,
                label = b.label,
                ord = i,
                isNext = b.isNext,
                appearAtMs = b.appearAtMs,
                hideAtMs = b.hideAtMs,
            )
        }
    }
    // Start at the designated scene, or the first scene if none was set.
    val tour = PlayTour(
        id,
        "draft",
        title,
        startSceneId ?: scenes.firstOrNull()?.id,
        endLinkUrl,
        endLinkLabel,
    )
    return TourGraph(tour = tour, nodes = nodes, edges = edges)
}
