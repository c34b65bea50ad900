/*
 * Decodes a nearby-tours payload, where a missing tours field becomes an empty list.
 */
package ev.mana.lumetour.android.data

import kotlinx.serialization.Serializable

@Serializable
data class NearbyResponse(
    val tours: List<NearbyTour> = emptyList(),
)
