/*
 * Holds one serializable nearby tour with its coordinates and distance.
 */
package ev.mana.lumetour.android.data

import kotlinx.serialization.Serializable

@Serializable
data class NearbyTour(
    val orgId: String,
    val projectSlug: String,
    val tourSlug: String,
    val title: String,
    val latitude: Double,
    val longitude: Double,
    val distanceKm: Double,
) {
    /**
     * Recomputed on each read, with no backing field, so it is not serialized; for example, org a,
     * project b and tour c give a/b/c.
     */
    val id: String get() = "$orgId/$projectSlug/$tourSlug"
}
