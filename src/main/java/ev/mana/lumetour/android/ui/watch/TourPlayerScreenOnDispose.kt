/*
 * Releases the tour player model when its Compose effect is disposed.
 */
package ev.mana.lumetour.android.ui.watch

import androidx.compose.runtime.DisposableEffectResult

class TourPlayerScreenOnDispose(private val model: TourPlayerModel) : DisposableEffectResult {
    override fun dispose() {
        model.release()
    }
}
