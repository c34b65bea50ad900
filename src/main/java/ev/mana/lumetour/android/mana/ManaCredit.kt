package ev.mana.lumetour.android.mana

/** One entry of the "Danke & Transparenz" credits, grouped by [category]. */
data class ManaCredit(
    val category: String,
    val name: String,
    val description: String?,
    val license: String?,
    val url: String?,
    val why: String?,
)
