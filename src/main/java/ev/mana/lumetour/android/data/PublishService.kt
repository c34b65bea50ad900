/*
 * Publishes a local tour draft to the authoring backend in two phases and returns the public
 * player URL. publish validates the scenes, then reuses the stored PublishState or builds the
 * server skeleton through createSkeleton and saves it before any upload. Each scene video goes
 * through uploadWithRetry, and each success is recorded both in the DraftStore and in a local copy
 * of the state, so a rerun skips finished scenes. Only after the upload loop does the tour get
 * status "published" and the stored state get cleared.
 */
package ev.mana.lumetour.android.data

import java.io.File
import java.util.UUID
import kotlinx.coroutines.delay

/**
 * Publishes a [TourDraft] end-to-end via the authoring endpoints of [AuthoringClient].
 *
 * Resumable: the server-side ids created so far are persisted after the skeleton (via
 * [DraftStore.setPublishState]), and each uploaded scene id via [DraftStore.markUploaded]. A failed
 * publish rerun picks up from there, re-uploading only what's missing.
 */
class PublishService(
    private val api: AuthoringClient,
    private val playerBase: String = "https://player.example",
) {

    /**
     * Each case carries the German message shown to the user; ConsentMissing includes the scene
     * title.
     */
    sealed class PublishException(message: String) : RuntimeException(message) {
        data object NoOrg : PublishException("Kein Arbeitsbereich gefunden — bitte neu anmelden.")
        data object NoVideo : PublishException("Mindestens eine Szene braucht ein Video.")
        data class ConsentMissing(val title: String) :
            PublishException("Szene $title: zeigt Personen — bitte Einwilligung bestätigen.")
    }

    /**
     * @param onProgress short German status line for the UI.
     * @return the public player URL of the published tour.
     */
    suspend fun publish(
        draft: TourDraft,
        store: DraftStore,
        draftId: String,
        videoDir: File,
        onProgress: (String) -> Unit,
    ): String {
        // Scenes without a video filename are left out of the checks and uploads, but
        // createSkeleton still creates nodes for them.
        val uploadable = draft.scenes.filter { it.videoFilename != null }
        if (uploadable.isEmpty()) throw PublishException.NoVideo
        // Consent is checked only among uploadable scenes, and the first offending one stops
        // publishing before any server call.
        uploadable.firstOrNull { it.consentMissing }?.let {
            throw PublishException.ConsentMissing(it.title.ifBlank { "ohne Titel" })
        }

        val existing = draft.publish
        val state = if (existing != null) {
            onProgress("Setze fort …")
            existing
        } else {
            // The state is saved right after the skeleton, so a later failure resumes here instead
            // of creating another project and tour.
            createSkeleton(draft, onProgress).also { store.setPublishState(draftId, it) }
        }

        var current = state
        uploadable.forEachIndexed { i, scene ->
            if (scene.id in current.uploadedScenes) return@forEachIndexed
            // A scene with no node in the state, such as one added after a resumed skeleton was
            // stored, is skipped without an upload.
            val nodeId = current.nodeIdByScene[scene.id] ?: return@forEachIndexed
            val file = File(videoDir, scene.videoFilename ?: return@forEachIndexed)
            // The counter uses the position in uploadable, so a resumed run still shows "3/5" for
            // the third video when the first two are skipped.
            onProgress("Video ${i + 1}/${uploadable.size} hochladen …")
            uploadWithRetry(nodeId, file, scene)
            // If the process stops between the upload and this call, the video is uploaded again
            // on the next run.
            store.markUploaded(draftId, scene.id)
            current = current.copy(uploadedScenes = current.uploadedScenes + scene.id)
        }

        onProgress("Veröffentlichen …")
        api.setStatus(current.tourId, "published")
        store.clearPublishState(draftId) // complete — drop the resumability shortcut
        // With orgId "o1", projectSlug "p" and tourSlug "t", the result is playerBase followed by
        // "/o1/p/t".
        return "$playerBase/${current.orgId}/${current.projectSlug}/${current.tourSlug}"
    }

    // ---- Skeleton: org → project → tour → nodes → start/location → end-link → edges ----

    private suspend fun createSkeleton(draft: TourDraft, onProgress: (String) -> Unit): PublishState {
        onProgress("Arbeitsbereich …")
        val orgId = api.primaryOrgId() ?: throw PublishException.NoOrg
        // The six hex characters from a random UUID keep the slugs distinct when the same title is
        // published again, for example the title slug plus "-3f9a1c".
        val slug = lumetourSlug(draft.title) + "-" +
            UUID.randomUUID().toString().take(6).lowercase()

        onProgress("Projekt & Tour anlegen …")
        // The URL is built from the slugs returned for the project and tour, not from the local
        // slug.
        val project = api.createProject(orgId, slug, draft.title)
        val tour = api.createTour(project.id, slug, draft.title)

        val nodeIds = mutableMapOf<String, String>()
        draft.scenes.forEachIndexed { i, scene ->
            onProgress("Szene ${i + 1}/${draft.scenes.size} …")
            val node = api.createNode(tour.id, scene.title, scene.latitude, scene.longitude)
            nodeIds[scene.id] = node.id
        }

        // Start = draft.startSceneId, else the first scene.
        (nodeIds[draft.startSceneId ?: draft.scenes.firstOrNull()?.id])?.let { api.setStart(tour.id, it) }

        // Location: the start scene if it has one, else the first scene with a location.
        val locScene = draft.scenes.firstOrNull { it.id == draft.startSceneId }?.takeIf { it.hasLocation }
            ?: draft.scenes.firstOrNull { it.hasLocation }
        // No location is sent if no scene qualifies or if either coordinate is null.
        if (locScene?.latitude != null && locScene.longitude != null) {
            api.setLocation(tour.id, locScene.latitude, locScene.longitude)
        }

        // The end link is sent when either part is set, and the other part may be null.
        if (draft.endLinkUrl != null || draft.endLinkLabel != null) {
            api.setEndLink(tour.id, draft.endLinkUrl, draft.endLinkLabel)
        }

        // Edges are created only after all nodes exist, so a branch can point to any scene;
        // branches to unknown scene ids are skipped.
        draft.scenes.forEach { scene ->
            val source = nodeIds[scene.id] ?: return@forEach
            scene.branches.forEach { branch ->
                val target = nodeIds[branch.targetSceneId] ?: return@forEach
                api.createEdge(
                    tourId = tour.id,
                    from = source,
                    to = target,
                    label = branch.label,
                    isNext = branch.isNext,
                    appearAtMs = branch.appearAtMs,
                    hideAtMs = branch.hideAtMs,
                )
            }
        }

        return PublishState(tour.id, orgId, project.slug, tour.slug, nodeIds)
    }

    // ---- Retrying video upload ----

    private suspend fun uploadWithRetry(nodeId: String, file: File, scene: DraftScene, attempts: Int = 3) {
        var lastError: Throwable? = null
        repeat(attempts) { attempt ->
            try {
                api.uploadVideo(nodeId, file, scene.showsPeople, scene.consentDocumented)
                return
            } catch (e: Throwable) {
                lastError = e
                // Client errors other than 408/429 are not retried.
                if (e is AuthoringHttpException && e.status in 400..499 && e.status != 408 && e.status != 429) throw e
                // Backoff waits 2 s after the first failure and 4 s after the second, with no wait
                // after the last attempt.
                if (attempt < attempts - 1) delay(2000L * (attempt + 1))
            }
        }
        // The last failure is rethrown; lastError is null only when attempts is zero or less.
        throw lastError ?: PublishException.NoVideo
    }
}
