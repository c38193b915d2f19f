/*
 * Resolves UI colors and builds state-aware drawables and color lists for fields, buttons and
 * text. colorFromName maps fixed names to resource colors, SdkCore theme colors or literals, and
 * sends "0x" strings to parseHexColor. The theme getters prefer a non-null SdkCore value and
 * otherwise fall back to a resource color, so one name can resolve differently once SdkCore values
 * are set. The drawable builders rely on ColorStateList taking the first state set that applies,
 * with the empty set last as the default.
 */
package app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.widget.EditText
import android.widget.TextView
import app.db.ColorIds
import app.db.DrawableIds
import app.ui.DimensionUtils
import app.format2.colorRes
import app.graphics.adjustLightness
import com.gardafen.members.sdk.SdkCore

object ColorUtils {

    @JvmStatic
    fun colorFromName(context: Context, name: String?): Int {
        // The default resource color is what comes back for a null, empty or unmatched name.
        var color = context.colorRes(ColorIds.defaultColor)
        if (name.isNullOrEmpty()) {
            return color
        }
        when {
            // Branches are tested top to bottom and the first true one wins. Exact names are
            // case-sensitive, while yellow, cyan and orange below match in any case.
            name == "lightBlue" -> {
                color = getTertiaryColor(context)
            }

            name == "gray" -> {
                color = context.colorRes(ColorIds.gray)
            }

            name == "lightGray" -> {
                color = context.colorRes(ColorIds.lightGray)
            }

            name == "lighterGray" -> {
                color = context.colorRes(ColorIds.lighterGray)
            }

            name == "darkGray" -> {
                color = context.colorRes(ColorIds.darkGray)
            }

            name == "messageCellGray" -> {
                color = context.colorRes(ColorIds.messageCellGray)
            }

            name == "semiTransparentWhite" -> {
                color = 0x33FFFFFF
            }

            // "purple" and "primary" resolve the same way, both through getPrimaryColor.
            name == "purple" -> {
                color = getPrimaryColor(
                    context
                )
            }

            name == "primary" -> {
                color = getPrimaryColor(
                    context
                )
            }

            name == "green" -> {
                color = getSecondaryColor(
                    context
                )
            }

            name == "greenAccessible" -> {
                color = context.colorRes(ColorIds.greenAccessible)
            }

            name == "white" -> {
                color = Color.WHITE
            }

            name == "black" -> {
                color = Color.BLACK
            }

            name == "clear" -> {
                color = 0x00FFFFFF
            }

            name == "error" -> {
                color = getErrorColor(
                    context
                )
            }

            name == "errorText" -> {
                color = getErrorTextColor(
                    context
                )
            }

            name == "cvsRed" -> {
                color = context.colorRes(ColorIds.cvsRed)
            }

            name == "red" -> {
                color = Color.RED
            }

            name == "partner_healthiestyou_orange" -> {
                color = -689152
            }

            name == "fieldTitleLabelTextColor" -> {
                color = context.colorRes(ColorIds.fieldTitleLabelTextColor)
            }

            // Only a "0x" prefix reaches the hex parser, so a "#" name matches no branch and
            // returns the default. An unparsable hex string also yields the default, because that
            // is passed as the fallback.
            name.startsWith("0x") -> {
                color = parseHexColor(name, color)
            }

            name.equals("yellow", ignoreCase = true) -> {
                color = Color.YELLOW
            }

            name.equals("cyan", ignoreCase = true) -> {
                color = Color.CYAN
            }

            name.equals("orange", ignoreCase = true) -> {
                color = -18944
            }
        }
        return color
    }

    /**
     * Parse hex color string into int color to be used directly by the UI.
     *
     * @param colorHex Can be colors with size 6 or 8, with a leading 0x or # stripped.
     * If the hex value is 6 chars long it is read as RRGGBB, if 8 as AARRGGBB.
     *
     * @param fallback Color returned if the value cannot be parsed
     */
    @JvmStatic
    fun parseHexColor(colorHex: String, fallback: Int): Int {
        // The multiline flag lets ^ match at each line start, and a leading 0x or # is removed:
        // "0xFF0060FC" becomes "FF0060FC".
        val trimmedHex = colorHex.replace(Regex("(?m)^(0x|#)"), "")
        // Parse errors, including non-hex digits and wrong lengths, become a failed Result instead
        // of a thrown exception.
        val computeAttempt = runCatching {
            when (trimmedHex.length) {
                8 -> {
                    // Eight digits read as AARRGGBB, so "FF0060FC" gives argb(255, 0, 96, 252).
                    val alpha = trimmedHex.substring(0, 2).toInt(16)
                    val red = trimmedHex.substring(2, 4).toInt(16)
                    val green = trimmedHex.substring(4, 6).toInt(16)
                    val blue = trimmedHex.substring(6, 8).toInt(16)
                    return@runCatching Color.argb(alpha, red, green, blue)
                }

                6 -> {
                    val red = trimmedHex.substring(0, 2).toInt(16)
                    val green = trimmedHex.substring(2, 4).toInt(16)
                    val blue = trimmedHex.substring(4, 6).toInt(16)
                    return@runCatching Color.rgb(red, green, blue)
                }

                else -> error("Hex color length must be of size 6 or 8 [$colorHex]")
            }
        }

        // A failure is logged and then replaced by the fallback; a success passes its parsed color
        // through.
        computeAttempt.exceptionOrNull()?.let {
            DebugLog.error(
                this@ColorUtils::class.java,
                "error parsing HEX color: " + it.message
            )
        }

        return computeAttempt.getOrDefault(fallback)
    }

    /**
     * The default colors are computed on each call: alpha 0.35 becomes 89 and 0.2 becomes 51.
     */
    fun createBackgroundDrawable(
        pressedColor: Int = Color.BLACK.withAlpha(0.35f),
        focusedColor: Int = 0xFF0060FC.toInt().withAlpha(0.2f)
    ): Drawable {
        return GradientDrawable().apply {
            // Focused is listed before pressed, so a view that is both shows the focused color; in
            // any other state the fill is transparent.
            this.setColor(
                ColorStateList(
                    arrayOf(
                        intArrayOf(android.R.attr.state_focused),
                        intArrayOf(android.R.attr.state_pressed),
                        intArrayOf()
                    ),
                    intArrayOf(
                        focusedColor,
                        pressedColor,
                        Color.TRANSPARENT
                    )
                )
            )
        }
    }

    @JvmStatic
    @SuppressLint("DiscouragedPrivateApi")
    fun setCursorColor(
        fieldToChange: EditText,
        name: String?
    ) {
        val drawableRes = cursorDrawableRes(name)

        // API 29 added a public setter for the cursor drawable. Older versions need reflection on
        // TextView's private mCursorDrawableRes field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            fieldToChange.setTextCursorDrawable(drawableRes)
        } else {
            try {
                val field = TextView::class.java.getDeclaredField("mCursorDrawableRes")
                field.isAccessible = true
                field[fieldToChange] = drawableRes
            } catch (e: Exception) {
                // A failed reflective write is only logged, and the field's cursor stays
                // unchanged.
                DebugLog.debug(this, e.message)
            }
        }
    }

    fun createOutlineDrawable(radius: Float = 0f, isHighlighted: Boolean = false): GradientDrawable {
        // The stroke is the same blue when focused or pressed; otherwise isHighlighted picks the
        // idle stroke color.
        val strokeColorState = ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_focused),
                intArrayOf(android.R.attr.state_pressed),
                intArrayOf()
            ),
            intArrayOf(
                0xff0060fc.toInt(),
                0xff0060fc.toInt(),
                if (isHighlighted) 0xffc9311a.toInt() else 0xffe5e8e8.toInt()
            )
        )

        // The disabled entry comes first, so a disabled view keeps its disabled fill even while
        // focused or pressed.
        val solidColorState = ColorStateList(
            arrayOf(
                intArrayOf(-android.R.attr.state_enabled),
                intArrayOf(android.R.attr.state_focused),
                intArrayOf(android.R.attr.state_pressed),
                intArrayOf()
            ),
            intArrayOf(
                0xffe5e8e8.toInt(),
                0xffe2f3ff.toInt(),
                0xffe2f3ff.toInt(),
                0xfff7f9f9.toInt()
            )
        )

        return GradientDrawable().apply {
            this.cornerRadius = radius
            setColor(solidColorState)
            // Both the stroke and the fill are color-state lists, so one drawable follows the
            // view's state without being rebuilt.
            setStroke(DimensionUtils.dpToPx(1), strokeColorState)
        }
    }

    /**
     * Disabled is checked first, so it overrides both focus and press.
     */
    fun createTextColors(): ColorStateList {
        return ColorStateList(
            arrayOf(
                intArrayOf(-android.R.attr.state_enabled),
                intArrayOf(android.R.attr.state_focused),
                intArrayOf(android.R.attr.state_pressed),
                intArrayOf()
            ),
            intArrayOf(
                0xff696b6b.toInt(), // disabled
                0xff0060fc.toInt(), // focused
                0xff0060fc.toInt(), // pressed
                0xff565757.toInt() // default
            )
        )
    }

    @JvmStatic
    fun blendColors(first: Int, second: Int, ratio: Float): Int {
        // A ratio of 0 returns first and 1 returns second. Values in between mix each ARGB channel
        // linearly.
        return androidx.core.graphics.ColorUtils.blendARGB(first, second, ratio)
    }

    @JvmStatic
    fun getPrimaryColor(context: Context): Int {
        // The SdkCore value, converted with toInt, takes precedence whenever it is non-null.
        return SdkCore.primaryColor?.toInt() ?: context.colorRes(ColorIds.primary)
    }

    @JvmStatic
    fun getErrorTextColor(context: Context): Int {
        return SdkCore.errorTextColor?.toInt() ?: context.colorRes(ColorIds.errorText)
    }

    @JvmStatic
    fun getErrorColor(context: Context): Int {
        return SdkCore.errorColor?.toInt() ?: context.colorRes(ColorIds.error)
    }

    @JvmStatic
    fun toOpaque(color: Int) = adjustLightness(color)

    @JvmStatic
    fun getTertiaryColor(context: Context): Int {
        // With no SdkCore tertiary color, this falls back to the same default resource that
        // colorFromName starts from.
        return SdkCore.tertiaryColor?.toInt() ?: context.colorRes(ColorIds.defaultColor)
    }

    fun getSecondaryColor(context: Context): Int {
        return SdkCore.secondaryColor?.toInt() ?: context.colorRes(ColorIds.secondary)
    }

    /**
     * Only the exact names purple and green get their own cursor; null or any other name keeps the
     * default. SdkCore.loadPixelSize runs on every lookup, before the name is checked.
     */
    private fun cursorDrawableRes(name: String?): Int {
        var drawableRes = DrawableIds.defaultCursor
        SdkCore.loadPixelSize()
        if (name != null) {
            if (name == "purple") {
                drawableRes = DrawableIds.purpleCursor
            } else if (name == "green") {
                drawableRes = DrawableIds.greenCursor
            }
        }
        return drawableRes
    }
}
