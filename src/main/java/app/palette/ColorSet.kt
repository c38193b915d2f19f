package app.palette

import android.content.Context
import app.format2.getResourceIdOrNull
import app.palette.model.Palette
import com.gardafen.members.sdk.data.Field2

/**
 * The colours one view was given, as colour ints, and the palette whose colours override them.
 * A null entry is unset.
 */
data class ColorSet(
    val cta: Int? = null,
    val text: Int? = null,
    val background: Int? = null,
    val border: Int? = null,
    val palette: Palette? = null
) {
    companion object {
        /**
         * Takes the colours of [field]: its colour (the call-to-action colour), its text colour
         * and its layout's background and border colours. Blank names and names containing
         * "null" stay unset. The palette defaults to the one the field's data names.
         */
        @JvmStatic
        @JvmOverloads
        fun create(
            context: Context,
            field: Field2? = null,
            palette: Palette? = field?.getPaletteForScreen()
        ): ColorSet {
            // cta, text and background go through getResourceIdOrNull; border is used as the
            // layout holds it. With no field every colour is null, and so is the palette unless
            // one is passed.
            return ColorSet(
                cta = field?.color?.getResourceIdOrNull(context),
                text = field?.textColor?.getResourceIdOrNull(context),
                background = field?.layout?.backgroundColor?.getResourceIdOrNull(context),
                border = field?.layout?.borderColor,
                palette = palette
            )
        }
    }
}
