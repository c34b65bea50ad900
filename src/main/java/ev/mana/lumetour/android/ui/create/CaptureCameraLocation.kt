/*
 * Suspends while recording the device location for one scene, forwarding to captureLocation with
 * its arguments reordered.
 */
package ev.mana.lumetour.android.ui.create

import ev.mana.lumetour.android.data.DraftStore
import ev.mana.lumetour.android.location.LocationProvider

internal suspend fun captureCameraLocation(
    sceneId: String,
    location: LocationProvider,
    store: DraftStore,
    draftId: String,
) {
    captureLocation(location, store, draftId, sceneId)
}
