/*
 * Builds an AnimatedStateDrawable holding fill and stroke colours for the default, focused,
 * pressed and disabled button states. resolveVariant first classes the base colour as primary,
 * secondary or other. Primary and secondary share one fixed state colour, while other uses the
 * opaque base colour for pressed and focused. A border read from the optional Layout2 supplies the
 * default stroke colour and the border width, which is the same in all four states.
 */
package app.ui

import android.graphics.Color
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.data.BorderStyle
import com.gardafen.members.sdk.data.Layout2

internal object PulseColorFactory {

    @JvmOverloads
    fun createStateColors(hexColor : Int, thickness : Float = SdkCore.getCachedPixelSize().toFloat(), layout2: Layout2? = null): AnimatedStateDrawable {
        return buildStateColors(hexColor, thickness, layout2)
    }

    private fun buildStateColors(defaultColor: Int, thickness: Float, layout2: Layout2?): AnimatedStateDrawable {
        val border = if (layout2 != null) BorderStyle.fromLayoutOrNull(layout2) else null

        val pressedState: Int
        val focusedState: Int
        val disabledState: Int

        val variant = resolveVariant(defaultColor, layout2)

        val primary = variant == ButtonVariant.PRIMARY
        val secondary = variant == ButtonVariant.SECONDARY

        // Brand color for primary and secondary buttons, otherwise the opaque default color
        val stateColor: Int = if (primary || secondary) {
            0xFF3E267F.toInt()
        } else {
            ColorUtils.toOpaque(defaultColor)
        }

        // Without a border from the layout, the default state has a transparent stroke; pressed
        // and focused always stroke in stateColor.
        val normalStrokeColor: Int = border?.color ?: Color.TRANSPARENT
        val pressedStrokeColor: Int = stateColor

        // Example: a white button whose layout has a border is secondary, so its pressed and
        // disabled fills stay white and only the focused fill changes. A primary button, by
        // contrast, takes stateColor when pressed.
        when {
            secondary -> {
                pressedState = defaultColor
                focusedState = 0xFFF0E6F4.toInt()
                disabledState = defaultColor
            }

            primary -> {
                pressedState = stateColor
                focusedState = 0xFFF0E6F4.toInt()
                disabledState = 0xFFE5E8E8.toInt()
            }

            else -> {
                pressedState = stateColor
                focusedState = stateColor
                disabledState = 0xFFE5E8E8.toInt()
            }
        }

        val defaultColors =
            AnimatedStateDrawable.ViewState(
                defaultColor,
                normalStrokeColor,
                border?.thickness?.toFloat() ?: Color.TRANSPARENT.toFloat(),
                thickness
            )
        val pressedColors =
            AnimatedStateDrawable.ViewState(
                pressedState,
                pressedStrokeColor,
                border?.thickness?.toFloat() ?: Color.TRANSPARENT.toFloat(),
                thickness
            )
        val focusedColors =
            AnimatedStateDrawable.ViewState(
                focusedState,
                stateColor,
                border?.thickness?.toFloat() ?: Color.TRANSPARENT.toFloat(),
                thickness
            )
        val disabledColors =
            AnimatedStateDrawable.ViewState(
                disabledState,
                0xFFB1B3B3.toInt(),
                border?.thickness?.toFloat() ?: Color.TRANSPARENT.toFloat(),
                thickness
            )

        val animatedStateDrawable = AnimatedStateDrawable()
        animatedStateDrawable.putViewState(
            AnimatedStateDrawable.ButtonState.DEFAULT,
            defaultColors
        )
        animatedStateDrawable.putViewState(
            AnimatedStateDrawable.ButtonState.FOCUSED,
            focusedColors
        )
        animatedStateDrawable.putViewState(
            AnimatedStateDrawable.ButtonState.PRESSED,
            pressedColors
        )
        animatedStateDrawable.putViewState(
            AnimatedStateDrawable.ButtonState.DISABLED,
            disabledColors
        )

        return animatedStateDrawable
    }

    fun resolveVariant(
        defaultColor: Int,
        layout2: Layout2?
    ): ButtonVariant {
        // When AppUtils.isAvailable reports false for the SDK context, every colour is treated as
        // OTHER, so no fixed state colour applies.
        if (!AppUtils.isAvailable(SdkCore.getContext())) {
            return ButtonVariant.OTHER
        }

        val context = SdkCore.getContext()
        return when {
            defaultColor == ColorUtils.getPrimaryColor(context) -> ButtonVariant.PRIMARY
            // Secondary needs both a white base and a layout that yields a border; white without a
            // border falls through to OTHER.
            defaultColor == Color.WHITE && layout2?.let { BorderStyle.fromLayoutOrNull(it) } != null -> ButtonVariant.SECONDARY
            else -> ButtonVariant.OTHER
        }
    }
}
