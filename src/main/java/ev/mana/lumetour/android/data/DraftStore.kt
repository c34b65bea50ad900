/*
 * Keeps tour drafts on local storage and exposes them as an observable list that is newest first.
 * Each draft is one JSON file in the drafts directory, and scene videos are copied into a
 * per-draft media directory. Files are read once at construction. After that, every edit goes
 * through mutate, which replaces the draft in the in-memory list, stamps updatedAt and rewrites
 * that draft's JSON file. Only drafts present in the in-memory list can be edited.
 */
package ev.mana.lumetour.android.data

import android.content.Context
import android.net.Uri
import ev.mana.core.net.manaJson
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Lokale Entwurfs-Ablage: pro Entwurf eine `drafts/<id>.json`,
 * Videos daneben unter `media/<id>/`.
 */
class DraftStore(context: Context) {
    /**
     * All three directories are created eagerly, and mkdirs does nothing if they already exist.
     */
    private val root = File(context.filesDir, "LumeTour").apply { mkdirs() }
    private val draftsDir = File(root, "drafts").apply { mkdirs() }
    private val mediaRoot = File(root, "media").apply { mkdirs() }
    /**
     * Used only for the content resolver in setVideo.
     */
    private val appContext = context.applicationContext

    /**
     * Each change assigns a new list instead of changing the old one, so collectors of drafts
     * receive an update.
     */
    private val _drafts = MutableStateFlow<List<TourDraft>>(emptyList())
    val drafts: StateFlow<List<TourDraft>> = _drafts.asStateFlow()

    init {
        load()
    }

    /**
     * Also creates the directory, so deleteDraft briefly recreates it before deleting it
     * recursively.
     */
    fun videoDir(draftId: String): File = File(mediaRoot, draftId).apply { mkdirs() }

    private fun nowMs() = System.currentTimeMillis()

    // ── CRUD ──────────────────────────────────────────────────────────────

    fun newDraft(): TourDraft {
        // A fresh draft has exactly one untitled scene, and that scene is also the start scene.
        val first = DraftScene(title = "")
        val draft = TourDraft(
            title = "Neue Tour",
            scenes = listOf(first),
            startSceneId = first.id,
            createdAt = nowMs(),
            updatedAt = nowMs(),
        )
        // The file is written before the draft enters the list, and prepending keeps the
        // newest-first order.
        persist(draft)
        _drafts.value = listOf(draft) + _drafts.value
        return draft
    }

    fun renameDraft(id: String, title: String) = mutate(id) { it.copy(title = title) }

    /** Aufnahme-Standort der Szene. */
    fun setLocation(id: String, sceneId: String, lat: Double, lng: Double) = mutate(id) { d ->
        d.copy(scenes = d.scenes.map { if (it.id == sceneId) it.copy(latitude = lat, longitude = lng) else it })
    }

    /** Setzt [DraftScene.showsPeople]; ohne Personen wird die Einwilligung zurückgesetzt. */
    fun setShowsPeople(id: String, sceneId: String, value: Boolean) = mutate(id) { d ->
        d.copy(scenes = d.scenes.map {
            // Turning showsPeople off clears consent. Turning it on keeps whatever consent value
            // was stored before.
            if (it.id == sceneId) it.copy(showsPeople = value, consentDocumented = if (value) it.consentDocumented else false) else it
        })
    }

    /** Setzt, ob die Einwilligung für die Szene dokumentiert ist. */
    fun setConsent(id: String, sceneId: String, value: Boolean) = mutate(id) { d ->
        d.copy(scenes = d.scenes.map {
            if (it.id == sceneId) it.copy(consentDocumented = value) else it
        })
    }

    fun renameScene(id: String, sceneId: String, title: String) = mutate(id) { d ->
        d.copy(scenes = d.scenes.map { if (it.id == sceneId) it.copy(title = title) else it })
    }

    /** Kopiert ein Video aus [source] ins Medienverzeichnis des Entwurfs und verknüpft es mit der Szene. */
    fun setVideo(id: String, sceneId: String, source: Uri, suggestedExt: String = "mp4") {
        val dir = videoDir(id)
        // The name comes from the scene ID, so scene "s1" becomes "s1.mp4". Setting a new video
        // overwrites that file, but a different extension leaves the old file in place.
        val file = File(dir, "$sceneId.$suggestedExt")
        // If openInputStream returns null, the exception is thrown before the draft is touched.
        // The file may already exist, since it is opened before the stream is checked.
        appContext.contentResolver.openInputStream(source)?.use { input ->
            file.outputStream().use { output -> input.copyTo(output) }
        } ?: throw IllegalArgumentException("Video-Quelle nicht lesbar")
        mutate(id) { d ->
            d.copy(scenes = d.scenes.map {
                if (it.id == sceneId) it.copy(videoFilename = file.name) else it
            })
        }
    }

    /**
     * Übernimmt ein bereits lokal gelegenes Video direkt ins Tour-Verzeichnis —
     * ohne den Umweg über content://. Liegt es schon am Ziel, wird nicht kopiert.
     */
    fun setVideoFromFile(id: String, sceneId: String, source: File, suggestedExt: String = "mp4") {
        val dir = videoDir(id)
        val target = File(dir, "$sceneId.$suggestedExt")
        // Comparing absolute paths avoids copying a file onto itself. Otherwise overwrite replaces
        // any earlier video for the scene.
        if (source.absolutePath != target.absolutePath) source.copyTo(target, overwrite = true)
        mutate(id) { d ->
            d.copy(scenes = d.scenes.map {
                if (it.id == sceneId) it.copy(videoFilename = target.name) else it
            })
        }
    }

    /** Hängt eine neue Szene als „Weiter“-Zweig an [from] an und liefert deren ID. */
    fun addNextScene(id: String, from: String): String =
        addScene(id, from, "Weiter", isNext = true)

    /** Hängt eine neue Szene als Verzweigung mit [label] an [from] an (leer ⇒ „Weiter“). */
    fun addBranchScene(id: String, from: String, label: String): String =
        addScene(id, from, label.ifBlank { "Weiter" }, isNext = false)

    /**
     * The new scene is appended to the end of the list and linked from the scene with ID from. If
     * from is not found, the scene is still added, but no branch points to it.
     */
    private fun addScene(draftId: String, from: String, label: String, isNext: Boolean): String {
        val new = DraftScene(title = "")
        mutate(draftId) { d ->
            val withNew = d.scenes + new
            d.copy(scenes = withNew.map {
                if (it.id == from) it.copy(branches = it.branches + DraftBranch(targetSceneId = new.id, label = label, isNext = isNext)) else it
            })
        }
        return new.id
    }

    /** Szene [sceneId] VOR der Szene [beforeTargetSceneId] einordnen; fehlt das Ziel, ans Ende.
     *  Zweige der Szenen bleiben unverändert. */
    fun moveScene(id: String, sceneId: String, beforeTargetSceneId: String) {
        if (sceneId == beforeTargetSceneId) return
        mutate(id) { d ->
            val list = d.scenes.toMutableList()
            // An unknown sceneId returns the draft unchanged, but mutate still stamps updatedAt
            // and persists it.
            val from = list.indexOfFirst { it.id == sceneId }.takeIf { it >= 0 } ?: return@mutate d
            val moved = list.removeAt(from)
            // The target index is looked up after the removal, so it refers to the shortened list.
            // For [A,B,C], moving A before C gives [B,C], so to=1 and the result is [B,A,C].
            val to = list.indexOfFirst { it.id == beforeTargetSceneId }
            list.add(if (to < 0) list.size else to, moved)
            d.copy(scenes = list)
        }
    }

    fun setStartScene(id: String, sceneId: String) = mutate(id) { it.copy(startSceneId = sceneId) }

    /** Tour-weiter Abschluss-Link; leere Werte werden zu `null`. */
    fun setEndLink(id: String, url: String?, label: String?) = mutate(id) {
        // Only empty strings become null; whitespace-only values are kept.
        it.copy(endLinkUrl = url?.takeIf(String::isNotEmpty), endLinkLabel = label?.takeIf(String::isNotEmpty))
    }

    /**
     * Removes the scene and every branch pointing to it. If it was the start scene, the first
     * remaining scene becomes the start, or null when none remain.
     */
    fun deleteScene(id: String, sceneId: String) = mutate(id) { d ->
        val scenes = d.scenes.filter { it.id != sceneId }
            .map { it.copy(branches = it.branches.filterNot { b -> b.targetSceneId == sceneId }) }
        d.copy(
            scenes = scenes,
            startSceneId = if (d.startSceneId == sceneId) scenes.firstOrNull()?.id else d.startSceneId,
        )
    }

    fun deleteBranch(id: String, sceneId: String, branchId: String) = mutate(id) { d ->
        d.copy(scenes = d.scenes.map {
            if (it.id == sceneId) it.copy(branches = it.branches.filterNot { b -> b.id == branchId }) else it
        })
    }

    /** Zeitfenster eines Zweigs setzen. */
    fun setBranchWindow(id: String, sceneId: String, branchId: String, appearAtMs: Int?, hideAtMs: Int?) = mutate(id) { d ->
        d.copy(scenes = d.scenes.map { sc ->
            if (sc.id != sceneId) sc else sc.copy(branches = sc.branches.map { b ->
                if (b.id == branchId) b.copy(appearAtMs = appearAtMs, hideAtMs = hideAtMs) else b
            })
        })
    }

    fun setPublishState(id: String, state: PublishState) = mutate(id) { it.copy(publish = state) }

    /** Markiert eine Szene als hochgeladen; ohne Veröffentlichungsstatus bleibt der Entwurf unverändert. */
    fun markUploaded(id: String, sceneId: String) = mutate(id) { d ->
        val st = d.publish ?: return@mutate d
        // A scene already recorded as uploaded is not added a second time.
        if (sceneId in st.uploadedScenes) return@mutate d
        d.copy(publish = st.copy(uploadedScenes = st.uploadedScenes + sceneId))
    }

    fun clearPublishState(id: String) = mutate(id) { it.copy(publish = null) }

    /**
     * This bypasses mutate: the draft leaves the list first, then its JSON file and media
     * directory are deleted.
     */
    fun deleteDraft(id: String) {
        _drafts.value = _drafts.value.filterNot { it.id == id }
        draftJson(id).delete()
        videoDir(id).deleteRecursively()
    }

    // ── intern ────────────────────────────────────────────────────────────

    private fun draftJson(id: String) = File(draftsDir, "$id.json")

    /**
     * An unknown ID is a no-op with no write. Whatever updatedAt the change sets is always
     * overwritten with the current time.
     */
    private fun mutate(draftId: String, change: (TourDraft) -> TourDraft) {
        val current = _drafts.value
        val idx = current.indexOfFirst { it.id == draftId }
        if (idx < 0) return
        val updated = change(current[idx]).copy(updatedAt = nowMs())
        _drafts.value = current.toMutableList().also { it[idx] = updated }
        persist(updated)
    }

    private fun persist(draft: TourDraft) {
        // Write errors are discarded, so a failed write leaves only the in-memory state changed.
        runCatching { draftJson(draft.id).writeText(manaJson.encodeToString(TourDraft.serializer(), draft)) }
    }

    private fun load() {
        // listFiles returns null when the directory cannot be read. Files that fail to decode are
        // skipped without notice.
        val files = draftsDir.listFiles { f -> f.extension == "json" } ?: emptyArray()
        _drafts.value = files
            .mapNotNull { runCatching { manaJson.decodeFromString(TourDraft.serializer(), it.readText()) }.getOrNull() }
            .sortedByDescending { it.updatedAt }
    }
}
