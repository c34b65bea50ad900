/*
 * Builds the callbacks for one pager page showing a draft scene and hands them with the scene to
 * ScenePage. Callbacks either write shared MutableState holders observed elsewhere, launch
 * suspending work on the given scope, or forward to startCamera, startGallery and preview. Most
 * callbacks are remembered with the scene as a key, so they are rebuilt when the page shows a
 * different scene.
 */
package ev.mana.lumetour.android.ui.create

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ev.mana.lumetour.android.data.DraftScene
import ev.mana.lumetour.android.data.DraftStore
import ev.mana.lumetour.android.data.TourDraft
import ev.mana.lumetour.android.data.TourSession
import ev.mana.lumetour.android.location.LocationProvider

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScenePageContent(
    private val scenes: List<DraftScene>,
    private val store: DraftStore,
    private val draftId: String,
    private val draft: TourDraft,
    private val numbers: Map<String, String>,
    private val context: Context,
    private val cameraCapture: ManagedActivityResultLauncher<Uri, Boolean>,
    private val cameraPermission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val galleryPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val scope: CoroutineScope,
    private val location: LocationProvider,
    private val onPlay: (TourSession) -> Unit,
    private val captureSceneId: MutableState<String?>,
    private val captureFile: MutableState<File?>,
    private val pendingTarget: MutableState<String?>,
    private val branchPromptScene: MutableState<String?>,
    private val branchLabel: MutableState<String>,
) {

    @Composable
    operator fun invoke(
        pagerScope: PagerScope,
        page: Int,
    ) {
        // Pages beyond the current scene list render nothing
        val scene = scenes.getOrNull(page) ?: return
        // A scene with no entry in numbers is labelled "?" instead of failing.
        val number = numbers[scene.id] ?: "?"
        // Both launchers, the capture holders and this scene's id go to startCamera.
        val onStartCamera = remember(context, cameraCapture, cameraPermission, scene) {
            {
                startCamera(
                    context,
                    cameraPermission,
                    captureSceneId,
                    captureFile,
                    cameraCapture,
                    scene.id,
                )
            }
        }
        // The picker gets the scene id through captureSceneId.
        val onStartGallery = remember(galleryPicker, scene) {
            {
                startGallery(galleryPicker, captureSceneId, scene.id)
            }
        }
        // captureLocation suspends, so it is launched on scope. The trailing Unit makes the lambda
        // return Unit instead of the launched Job.
        val onCaptureLocation = remember(scope, location, store, draftId, scene) {
            {
                scope.launch { captureLocation(location, store, draftId, scene.id) }
                Unit
            }
        }
        // store.addNextScene adds a scene after this one.
        val addNextScene = remember(store, draftId, scene) {
            {
                // The new scene's id queues navigation to that scene.
                pendingTarget.value = store.addNextScene(draftId, scene.id)
                Unit
            }
        }
        // Opening the prompt records this scene and clears the label, so text from an earlier
        // prompt does not carry over.
        val onPromptBranch = remember(scene) {
            {
                branchPromptScene.value = scene.id
                branchLabel.value = ""
                Unit
            }
        }
        // Remembered with no keys, so one lambda is kept for this page. It writes only to the
        // pendingTarget holder, and navigation is left to whatever observes it.
        val jumpToScene = remember { { id: String ->
            pendingTarget.value = id
        } }
        // Keyed on onPlay and draft as well, so preview always gets the current tour and playback
        // callback.
        val onPreview = remember(draft, store, draftId, onPlay, scene) {
            {
                preview(draft, store, draftId, onPlay, scene.id)
            }
        }
        ScenePage(
            store = store,
            draftId = draftId,
            draft = draft,
            scene = scene,
            number = number,
            onStartCamera = onStartCamera,
            onStartGallery = onStartGallery,
            onCaptureLocation = onCaptureLocation,
            onAddNext = addNextScene,
            onPromptBranch = onPromptBranch,
            onGoToScene = jumpToScene,
            onPreview = onPreview,
        )
    }
}
