/*
 * Holds the border width, corner radius and per-state background and stroke colours for form
 * components, covering the default, focused, warning, error, locked and disabled states. Because
 * it is a data class, single colours can be overridden by calling copy on a default instance.
 */
package app.ui

import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.annotation.Px
import app.ui.DimensionUtils
import app.layout.Spacing

internal data class PulseComponentStyle(
    @Px val thickness: Int,
    @Px val radius: Float,
    @ColorInt val defaultBackgroundColor: Int,
    @ColorInt val defaultStrokeColor: Int,
    @ColorInt val focusedBackgroundColor: Int,
    @ColorInt val focusedStrokeColor: Int,
    @ColorInt val warningBackgroundColor: Int,
    @ColorInt val warningStrokeColor: Int,
    @ColorInt val errorBackgroundColor: Int,
    @ColorInt val errorStrokeColor: Int,
    @ColorInt val lockedBackgroundColor: Int,
    @ColorInt val lockedStrokeColor: Int,
    @ColorInt val disabledBackgroundColor: Int,
    @ColorInt val disabledStrokeColor: Int
) {
    companion object {
        /**
         * The border is 1 dp converted to pixels, and the radius reuses Spacing.paddingSmall.
         * Default, focused, warning and error share a white background and differ only in stroke,
         * while locked and disabled also change the background.
         */
        fun createDefault(): PulseComponentStyle {
            return PulseComponentStyle(
                thickness = DimensionUtils.dpToPx(1),
                radius = Spacing.paddingSmall,
                defaultBackgroundColor = Color.WHITE,
                defaultStrokeColor = 0xFF919393.toInt(),
                focusedBackgroundColor = Color.WHITE,
                focusedStrokeColor = 0xFF0060FC.toInt(),
                warningBackgroundColor = Color.WHITE,
                warningStrokeColor = 0xFFAA7605.toInt(),
                errorBackgroundColor = Color.WHITE,
                errorStrokeColor = 0xFFC9311A.toInt(),
                lockedBackgroundColor = 0xFFF7F9F9.toInt(),
                lockedStrokeColor = 0xFF919393.toInt(),
                disabledBackgroundColor = 0xFFE5E8E8.toInt(),
                disabledStrokeColor = 0xFF919393.toInt()
            )
        }
    }
}
