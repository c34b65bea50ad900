/*
 * Renders an "Add" button for the branch prompt. On click, if a prompt scene is set, it asks the
 * store for a branch scene from that scene with the typed label and queues the returned id in
 * pendingTarget. It then closes the prompt.
 */
package ev.mana.lumetour.android.ui.create

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ev.mana.lumetour.android.data.DraftStore

internal class BranchAddButton(
    private val store: DraftStore,
    private val draftId: String,
    private val branchPromptScene: MutableState<String?>,
    private val branchLabel: MutableState<String>,
    private val pendingTarget: MutableState<String?>,
) {

    @Composable
    operator fun invoke() {
        // Remembered per store and draft. The lambda reads each holder's value at click time, so
        // the latest prompt scene and label are used.
        val addBranchScene = remember(store, draftId) {
            {
                // When no prompt scene is set, nothing is added and pendingTarget keeps its
                // previous value.
                branchPromptScene.value?.let { from ->
                    pendingTarget.value = store.addBranchScene(draftId, from, branchLabel.value)
                }
                // Close the branch prompt whether or not a scene was added
                branchPromptScene.value = null
            }
        }
        TextButton(onClick = addBranchScene) {
            Text("Add")
        }
    }
}
