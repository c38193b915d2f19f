/*
 * Base style read from a field that may be null. Colors are resolved through colorFromName, layout
 * values come from the field's layout, and each option flag records whether the params contain a
 * given option string. Every value falls back to null or false when the field or its data is
 * missing.
 */
package fields

import android.content.Context
import android.graphics.Color
import app.ui.ColorUtils.colorFromName
import com.gardafen.members.sdk.data.Field2

abstract class FieldStyle(
    context: Context,
    tdField: Field2?
) {
    /**
     * Black when the field is null or its color name is blank.
     */
    var textColor =
        tdField?.textColor?.takeIf { it.isNotBlank() }?.let { colorFromName(context, it) } ?: Color.BLACK

    val backgroundColor = tdField?.layout?.backgroundColor?.takeIf { it.isNotBlank() }?.let { colorFromName(context, it) }
    val cornerRadius = tdField?.layout?.cornerRadius
    val layout = tdField?.layout
    val innerPadding = tdField?.layout?.innerPadding
    val singleLine = tdField?.params?.contains("TDFieldOptionSingleLine") == true
    val sameLine = tdField?.params?.contains("TDFieldOptionSameLine") == true
    val rightAligned = tdField?.params?.contains("TDFieldOptionRight") == true
}
