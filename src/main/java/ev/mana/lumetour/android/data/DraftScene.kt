/*
 * Holds one draft scene as a serializable value with optional media filenames, branches and
 * coordinates, plus two computed checks derived from those fields.
 */
package ev.mana.lumetour.android.data

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Each new instance gets a random UUID string as id unless one is passed, while copy() keeps the
 * existing id.
 */
@Serializable
data class DraftScene(
    val id: String = UUID.randomUUID().toString(),
    val title: String = "",
    val videoFilename: String? = null,
    val posterFilename: String? = null,
    val branches: List<DraftBranch> = emptyList(),
    val latitude: Double? = null,
    val longitude: Double? = null,
    val showsPeople: Boolean = false,
    val consentDocumented: Boolean = false,
) {
    /**
     * Both coordinates must be set, so a scene with only a latitude has no location; this getter
     * has no backing field, so serialization does not write it.
     */
    val hasLocation: Boolean get() = latitude != null && longitude != null

    /** True when the scene shows people without documented consent. */
    val consentMissing: Boolean get() = showsPeople && !consentDocumented
}
