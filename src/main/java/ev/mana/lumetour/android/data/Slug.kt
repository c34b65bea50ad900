package ev.mana.lumetour.android.data

import java.text.Normalizer

/**
 * Map a tour name into a URL-safe slug:
 *
 * 1. Lowercase
 * 2. NFD-decompose and strip diacritic marks (`é -> e`)
 * 3. Collapse non-`[a-z0-9]` runs to a single `-`
 * 4. Trim leading/trailing `-`
 * 5. Truncate to 50 chars
 *
 * Empty result falls back to `fallback`.
 */
fun lumetourSlug(input: String, fallback: String = "tour"): String {
    val lower = input.lowercase()
    val nfd = Normalizer.normalize(lower, Normalizer.Form.NFD)
    // Remove nonspacing marks left over by the decomposition.
    val noMarks = nfd.replace(Regex("\\p{Mn}+"), "")
    val sb = StringBuilder()
    var lastWasDash = false
    for (ch in noMarks) {
        // Only ASCII letters and digits survive, so a name written entirely in another script
        // becomes all dashes and ends up as the fallback.
        val ok = (ch in 'a'..'z') || (ch in '0'..'9')
        if (ok) {
            sb.append(ch)
            lastWasDash = false
        } else if (!lastWasDash) {
            sb.append('-')
            lastWasDash = true
        }
    }
    // Example: "Café Paris!" builds "cafe-paris-", trimmed to "cafe-paris".
    val raw = sb.toString().trim('-')
    return if (raw.isEmpty()) fallback else raw.take(50)
}
