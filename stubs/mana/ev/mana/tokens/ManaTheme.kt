// Stand-in for the mana-kotlin library (ev.mana.tokens): the palettes the appearance screen offers.
package ev.mana.tokens

/** A palette: its id, its name and its key colours for light and dark mode (ARGB). */
enum class ManaTheme(val id: String, val label: String, val light: Long, val dark: Long) {
    LEINWAND("leinwand", "Leinwand", 0xFF6B4F2A, 0xFFE0C08F),
    WALD("wald", "Wald", 0xFF2E6B3A, 0xFF9BD4A5),
    MEER("meer", "Meer", 0xFF1F5F8B, 0xFF9CCBEF);

    companion object {
        fun byId(id: String?): ManaTheme = entries.firstOrNull { it.id == id } ?: LEINWAND
    }
}
