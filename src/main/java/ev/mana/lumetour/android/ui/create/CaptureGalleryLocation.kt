package ev.mana.lumetour.android.ui.create

import ev.mana.lumetour.android.data.DraftStore
import ev.mana.lumetour.android.location.LocationProvider

/**
 * Records the location fix for a draft after a gallery pick via the shared [captureLocation].
 */
suspend fun captureGalleryLocation(
    sceneId: String,
    location: LocationProvider,
    store: DraftStore,
    draftId: String,
): Unit = captureLocation(location, store, draftId, sceneId)
