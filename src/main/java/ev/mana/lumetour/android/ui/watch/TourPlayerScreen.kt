package ev.mana.lumetour.android.ui.watch

import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import ev.mana.lumetour.android.data.TourSession
import ev.mana.lumetour.android.location.LocationProvider

/**
 * Full-screen player over the app: the node's video, its title and progress, the choices that
 * [TourPlayerModel] shows, back / restart / play-pause, and the end link at the tour's end.
 */
@Composable
fun TourPlayerScreen(session: TourSession, location: LocationProvider, onClose: () -> Unit) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val model = remember(session) { TourPlayerModel(context, session, location) }
    DisposableEffect(model) { TourPlayerScreenOnDispose(model) }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(model) {
                var drag = 0f
                detectHorizontalDragGestures(
                    onDragStart = { drag = 0f },
                    onDragEnd = { if (drag < -120f) model.swipeForward() else if (drag > 120f) model.swipeBack() },
                ) { _, amount -> drag += amount }
            },
    ) {
        AndroidView(
            factory = { SurfaceView(it).also(model.player::setVideoSurfaceView) },
            modifier = Modifier.fillMaxSize(),
        )
        if (model.isLoading) CircularProgressIndicator(Modifier.align(Alignment.Center))

        Column(Modifier.fillMaxWidth().align(Alignment.TopStart).padding(top = 32.dp, start = 8.dp, end = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose) { Icon(Icons.Filled.Close, "Schließen", tint = Color.White) }
                Text(model.node?.title ?: session.graph.tour.title, color = Color.White, style = MaterialTheme.typography.titleMedium)
            }
            LinearProgressIndicator(progress = { model.progress }, modifier = Modifier.fillMaxWidth())
        }

        Column(
            Modifier.fillMaxWidth().align(Alignment.BottomCenter).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            for (edge in model.visibleChoices) {
                val distance = model.choiceDistances[edge.id]?.let { " · $it m" } ?: ""
                Button(onClick = { model.choose(edge) }, modifier = Modifier.fillMaxWidth()) {
                    Text(edge.label.ifBlank { "Weiter" } + distance)
                }
            }
            if (model.isFinalEnd) {
                model.endLink?.let { (url, label) ->
                    Button(onClick = { uriHandler.openUri(url) }, modifier = Modifier.fillMaxWidth()) { Text(label) }
                }
            }
            Row(horizontalArrangement = Arrangement.Center, modifier = Modifier.fillMaxWidth()) {
                if (session.canGoBack) {
                    IconButton(onClick = model::back) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück", tint = Color.White) }
                }
                IconButton(onClick = model::togglePlayPause) {
                    Icon(
                        if (model.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        if (model.isPlaying) "Pause" else "Abspielen",
                        tint = Color.White,
                    )
                }
                IconButton(onClick = model::restart) { Icon(Icons.Filled.Replay, "Neu starten", tint = Color.White) }
            }
        }
    }
}
