package app.palette

import android.content.Context
import app.palette.model.Palette
import com.gardafen.members.sdk.data.Field2

object ColorManagerFactory {

    /**
     * A [BaseColorManager] over the colours of [field] (none when null), whose palette
     * [overrides] them; the palette defaults to the one the field's data names.
     */
    @JvmStatic
    @JvmOverloads
    fun create(
        context: Context,
        field: Field2? = null,
        overrides: Palette? = field?.getPaletteForScreen()
    ): ColorManager {
        // An explicit null for overrides drops the field's palette; only leaving the argument out
        // uses the palette the field names.
        return BaseColorManager(ColorSet.create(context, field, overrides), context)
    }
}
