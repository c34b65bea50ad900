package ev.mana.lumetour.android.i18n

/**
 * German UI strings. A single object serves as the lookup for call sites,
 * so they read `LumetourStrings.tabCreate` instead of hard-coded literals.
 */
object LumetourStrings {
    // --- Tab bar -----------------------------------------------------------
    val tabCreate = "Erstellen"

    // --- Nav destinations --------------------------------------------------
    val navToday = "Heute"
    val navMap = "Karte"
    val navDiscover = "Entdecken"
    val navPlaces = "Orte"
    val screenEditTour = "Tour bearbeiten"

    // --- Shared search chrome ----------------------------------------------
    val searchClose = "Suche schließen"

    // --- State placeholders + actions --------------------------------------
    val stateLoading = "Wird geladen"
    val stateActionFailed = "Aktion fehlgeschlagen"
    val actionArchive = "Archivieren"

    // --- Select mode + delete ----------------------------------------------
    val actionSelect = "Auswählen"
    /**
     * Cancel and delete make up the select-mode action pair.
     */
    val actionCancel = "Abbrechen"
    val actionDelete = "Löschen"

    // --- Selection-mode semantics ------------------------------------------

    /** "{n} ausgewählt" for the number of selected items. */
    fun selectCount(count: Int) = "$count ausgewählt"

    /**
     * This is the counterpart of actionSelect, for a single item.
     */
    val actionDeselect = "Abwählen"

    val actionRefresh = "Aktualisieren"

    val actionSave = "Speichern"

    // --- Shared actions ----------------------------------------------------
    val actionAdd = "Hinzufügen"

    /**
     * Same word as actionShare, but without the ellipsis. Keep the two entries separate.
     */
    val actionShareShort    = "Teilen"

    val actionNone = "Keine"

    val actionBack = "Zurück"

    val actionCopy = "Kopieren"

    val actionDone = "Fertig"

    /**
     * Identical in German, but kept here so every label comes from this one object.
     */
    val actionOk = "OK"

    val actionRestore = "Wiederherstellen"

    val actionFavorite = "Favorit"

    val actionFavoriteRemove = "Favorit entfernen"

    /**
     * The trailing ellipsis is the only difference from actionShareShort.
     */
    val actionShare = "Teilen …"

    val actionOpenOriginal = "Original öffnen"

    val actionSearch = "Suchen"

    val actionOpenInBrowser = "Im Browser öffnen"

    val actionCopyLink = "Link kopieren"
}
