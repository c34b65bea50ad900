/*
 * Drives an ExoPlayer through the nodes of a TourSession and exposes playback time, loading and
 * end state, and distances to each choice as Compose state. Every navigation first moves the
 * session and then calls load. load resets that state, restarts location updates when the session
 * has located choices, and either plays the new source or marks the node ended. A player listener
 * clears loading, records the duration, and on the end state follows session.nextEdge. release
 * must be called to stop location updates, cancel polling and free the player.
 */
package ev.mana.lumetour.android.ui.watch

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import ev.mana.lumetour.android.data.PlayEdge
import ev.mana.lumetour.android.data.PlayNode
import ev.mana.lumetour.android.data.TourSession
import ev.mana.lumetour.android.data.haversineMeters
import ev.mana.lumetour.android.location.LocationProvider
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Plays a tour session node by node; choices show by playback time and can be triggered by
 * coming within [triggerRadiusM] of the choice's target.
 */
class TourPlayerModel(
    context: Context,
    val session: TourSession,
    private val location: LocationProvider,
) {
    val player: ExoPlayer = ExoPlayer.Builder(context).build()
    /**
     * Main.immediate keeps the polling loop and every state write on the main thread, which is the
     * thread that built the player.
     */
    private val scope = CoroutineScope(Dispatchers.Main.immediate)

    var currentTimeMs by mutableIntStateOf(0); private set
    /**
     * Stays null until known: load takes it from the node's durationMs, and the ready callback
     * fills it only if it is still null.
     */
    var totalMs by mutableStateOf<Int?>(null); private set
    var ended by mutableStateOf(false); private set
    var isLoading by mutableStateOf(true); private set
    var isPlaying by mutableStateOf(false); private set
    /**
     * Maps edge id to whole meters; load empties it for each node.
     */
    var choiceDistances by mutableStateOf<Map<String, Int>>(emptyMap()); private set

    private val triggerRadiusM = 25.0

    init {
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_READY) {
                    isLoading = false
                    val d = player.duration
                    // player.duration is negative (C.TIME_UNSET) while unknown, so d > 0 skips it.
                    if (totalMs == null && d > 0) totalMs = d.toInt()
                } else if (state == Player.STATE_ENDED) {
                    handleEnded()
                }
            }

            override fun onIsPlayingChanged(playing: Boolean) {
                isPlaying = playing
                if (playing) isLoading = false
            }
        })

        // Counts the playback time up, so choices can show and hide by time.
        scope.launch {
            // Runs until release cancels the scope. The position is sampled only while playing, so
            // a paused player keeps its last time.
            while (true) {
                delay(150)
                if (player.isPlaying) {
                    val pos = player.currentPosition
                    if (pos >= 0) currentTimeMs = pos.toInt()
                }
            }
        }

        load()
    }

    val node get() = session.current

    val progress: Float
        get() {
            // For example, 4500 ms of 9000 ms gives 0.5; an unknown or zero total gives 0.
            val total = totalMs?.takeIf { it > 0 } ?: return 0f
            return (currentTimeMs.toFloat() / total).coerceIn(0f, 1f)
        }

    val visibleChoices: List<PlayEdge>
        get() = when {
            isLoading -> emptyList()
            session.current?.playback == null -> session.choices
            ended -> session.branches
            else -> session.branches.filter { edge ->
                currentTimeMs >= (edge.appearAtMs ?: 0) &&
                    (edge.hideAtMs?.let { currentTimeMs <= it } ?: true)
            }
        }

    val isFinalEnd get() = session.isEnd && ended

    val endLink: Pair<String, String>?
        get() {
            val url = session.graph.tour.endLinkUrl?.takeIf { it.isNotBlank() } ?: return null
            return url to (session.graph.tour.endLinkLabel?.takeIf { it.isNotBlank() } ?: "Mehr erfahren")
        }

    fun choose(edge: PlayEdge) {
        session.choose(edge)
        load()
    }

    fun back() {
        session.back()
        load()
    }

    fun restart() {
        session.restart()
        load()
    }

    fun swipeForward() {
        (session.nextEdge ?: session.branches.firstOrNull())?.let(::choose)
    }

    fun swipeBack() {
        if (session.canGoBack) back()
    }

    fun togglePlayPause() {
        if (player.isPlaying) player.pause() else player.play()
    }

    private fun handleEnded() {
        ended = true
        isPlaying = false
        // Advances on its own only when the session offers a nextEdge; otherwise the ended flag
        // makes every branch visible.
        session.nextEdge?.let(::choose)
    }

    private fun load() {
        currentTimeMs = 0
        totalMs = session.current?.playback?.durationMs
        ended = false
        isLoading = true
        choiceDistances = emptyMap()
        // Stopping first leaves at most one location callback active after each node change.
        location.stopUpdates()
        if (session.hasLocatedChoices) {
            location.startUpdates { lat, lng -> onLocation(lat, lng) }
        }
        val src = session.current?.playback?.src
        if (src == null) {
            // Nothing playable: put the player in its end state instead of leaving it stuck on
            // "loading".
            player.stop()
            player.clearMediaItems()
            isLoading = false
            ended = true
            return
        }
        player.setMediaItem(MediaItem.fromUri(src))
        player.prepare()
        player.playWhenReady = true
    }

    private fun onLocation(lat: Double, lng: Double) {
        val distances = HashMap<String, Int>()
        for (edge in session.choices) {
            val coord = session.targetCoordinate(edge) ?: continue
            val meters = haversineMeters(lat, lng, coord.first, coord.second)
            distances[edge.id] = meters.roundToInt()
            // A nearby target triggers only while its choice is visible by time. choose reloads
            // and clears the distances, so the return skips writing this partial map.
            if (meters <= triggerRadiusM && visibleChoices.any { it.id == edge.id }) {
                choose(edge)
                return
            }
        }
        // For example, targets at 40.4 m and 118.6 m give 40 and 119.
        choiceDistances = distances
    }

    fun release() {
        location.stopUpdates()
        scope.cancel()
        // The location updates and the polling loop stop before the player is freed.
        player.release()
    }
}
