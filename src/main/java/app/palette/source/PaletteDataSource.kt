package app.palette.source

import app.palette.model.Palette

/**
 * Holds the palettes the app knows, in memory; ThemeManager reads them after each change. Settings
 * and screens that carry palettes add theirs through [addPalettes].
 */
class PaletteDataSource {
    private val items = mutableListOf<Palette>()

    /**
     * A copy, in the order the palettes were added.
     */
    val palettes: List<Palette>
        get() = synchronized(items) { items.toList() }

    /**
     * A palette whose id is already held replaces the earlier one, which moves it to the end.
     */
    fun addPalettes(palettes: List<Palette>) {
        synchronized(items) {
            val ids = palettes.map { it.paletteId }.toSet()
            // Only palettes already held are removed; duplicates within one incoming list are all
            // added.
            items.removeAll { it.paletteId in ids }
            items.addAll(palettes)
        }
    }
}
