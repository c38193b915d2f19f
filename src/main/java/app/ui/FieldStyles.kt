/*
 * Builds styling pieces for form fields: a two-state color list, a color provider tied to one
 * field's ColorSet, a selected or unselected rounded drawable, and chip options parsed from the
 * field's options value. In the provider, an override from ColorManager comes first, then the
 * field's own colors or fixed constants, then BaseColorManager.
 */
package app.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import app.palette.BaseColorManager
import app.palette.ColorManager
import app.palette.ColorSet
import app.json.JsonDeserializerRegistry
import app.palette.ColorName
import com.gardafen.members.sdk.data.ChipData
import com.gardafen.members.sdk.data.Field2
import org.json.JSONArray
import org.json.JSONObject

object FieldStyles {
    val dividerColor: Int = Color.parseColor("#E5E8E8")

    fun createColorStateList(activeColor: Int, defaultColor: Int): ColorStateList {
        // ColorStateList uses the first state set that matches, so the empty set, placed last, is
        // the default for any other state.
        return ColorStateList(arrayOf(intArrayOf(16842913), intArrayOf(16842908), IntArray(0)), intArrayOf(activeColor, activeColor, defaultColor))
    }

    fun createColorProvider(context: Context, field: Field2): ColorManager {
        val colorSet = ColorSet.create(context, field)
        return object : BaseColorManager(colorSet, context) {
            override fun getColor(colorName: ColorName): Int {
                // A non-null override wins over the field's border and background and over every
                // fixed constant below.
                val customColor = ColorManager.overrideColor(context, colorName, colorSet)
                val activeColor = -16752388
                if (customColor != null) {
                    return customColor
                }
                return when (colorName) {
                    ColorName.BORDER -> colorSet.border ?: dividerColor
                    ColorName.SELECTED_BORDER, ColorName.ACTIVE -> activeColor
                    ColorName.BACKGROUND -> colorSet.background ?: -1
                    ColorName.SELECTED_BACKGROUND -> -1903617
                    ColorName.DEFAULT -> -11118761
                    else -> super.getColor(colorName)
                }
            }
        }
    }

    fun createSelectorDrawable(radius: Float, strokeWidth: Int, selectedStrokeColor: Int, selectedFillColor: Int, strokeColor: Int, fillColor: Int): Drawable {
        val stateListDrawable = StateListDrawable()
        stateListDrawable.addState(intArrayOf(16842913), createRoundedDrawable(radius, strokeWidth, selectedStrokeColor, selectedFillColor))
        // StateListDrawable also picks the first matching state, so the catch-all empty state must
        // be added after the selected one.
        stateListDrawable.addState(IntArray(0), createRoundedDrawable(radius, strokeWidth, strokeColor, fillColor))
        return stateListDrawable
    }

    private fun createRoundedDrawable(radius: Float, strokeWidth: Int, strokeColor: Int, fillColor: Int): Drawable {
        val shapeDrawable = GradientDrawable()
        shapeDrawable.cornerRadius = radius
        shapeDrawable.setStroke(strokeWidth, strokeColor)
        shapeDrawable.setColor(fillColor)
        return shapeDrawable
    }

    fun parseOptions(field: Field2): List<ChipData> {
        val options = AppUtils.getFieldValue(field, "options")
        // Options may come as a JSONObject that the registry turns into a JSONArray, or already as
        // a JSONArray; if that conversion fails, the JSONObject is not an array either, so the
        // result is null.
        val deserializableMapMap: JSONArray? = (if (options is JSONObject) JsonDeserializerRegistry.fromJsonOrNull<JSONArray>(options) else null) ?: (options as? JSONArray)
        return if (deserializableMapMap != null) {
            // A null from the factory, or no array at all, gives an empty list.
            ChipData.Factory.fromJson(deserializableMapMap) ?: emptyList()
        } else emptyList()
    }
}
