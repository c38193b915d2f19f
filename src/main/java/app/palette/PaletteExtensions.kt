/*
 * Adds palette helpers: an emptiness check on nullable palettes and lookup of a field's palette
 * through ThemeManager.
 */
package app.palette

import com.gardafen.members.sdk.data.Field2

import app.palette.model.Palette
import app.ui.getFieldData

val Palette?.isNotEmptyPalette
    get() = isEmptyPalette.not()

val Palette?.isEmptyPalette
    get() = this != null && this.properties.isEmpty()

fun Field2.getPaletteId(): String? = this.getFieldData()?.optString("paletteId")

fun Field2.getPaletteForScreen(): Palette {
    // A missing paletteId is looked up as an empty id, which falls back to Palette.DEFAULT when no
    // palette matches.
    return ThemeManager.getPalette(this.getPaletteId() ?: "")
}
