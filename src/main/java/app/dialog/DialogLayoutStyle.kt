/*
 * Applies the per-dialog settings carried in the model on top of the earlier styles. A setting
 * changes the views only when its model field is non-null. When a field is null, the value from
 * the base or decoration style stays. DialogStyler runs this style last, so whatever it sets wins.
 */
package app.dialog

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import app.format2.FormPadding
import app.format2.applyCornerRadius
import app.format2.applyPadding
import app.format2.dp
import app.layout.SizeUnit
import app.layout.VerticalAlignment
import app.ui.ColorUtils
import com.gardafen.members.sdk.data.DialogModel
import kotlin.math.roundToInt

internal class DialogLayoutStyle(private val shade: View, private val dialog: View) : DialogStyle {
    override fun apply(dialogData: DialogModel) {
        dialogData.shadeColor?.let { shade.setBackgroundColor(ColorUtils.colorFromName(dialog.context, it)) }

        val params = dialog.layoutParams as FrameLayout.LayoutParams

        dialogData.layout?.let { layout ->
            layout.height?.let { height ->
                when (height.unit) {
                    // CONTENT only clears the minimum height, so the height stays at the base
                    // style's WRAP_CONTENT. Units other than CONTENT and DP change nothing.
                    SizeUnit.CONTENT -> {
                        dialog.minimumHeight = 0
                    }

                    SizeUnit.DP -> {
                        dialog.minimumHeight = 0
                        // params is the same object as dialog.layoutParams, so this height
                        // survives when params is set back at the end of apply.
                        dialog.layoutParams.height = height.value.dp.roundToInt()
                    }

                    else -> {}
                }
            }
            layout.backgroundColor?.let { dialog.setBackgroundColor(ColorUtils.colorFromName(dialog.context, it)) }
            layout.elevation?.let { dialog.elevation = it.toFloat().dp }
            layout.innerPadding?.let { dialog.applyPadding(it) }
            dialog.applyCornerRadius(layout)
        }

        // A missing layout or alignment keeps the gravity set by earlier styles.
        when (dialogData.layout?.alignYParent) {
            VerticalAlignment.TOP -> params.gravity = Gravity.TOP
            VerticalAlignment.CENTER -> params.gravity = Gravity.CENTER
            VerticalAlignment.BOTTOM -> params.gravity = Gravity.BOTTOM
            else -> {
                // nothing
            }
        }

        dialogData.padding?.let { padding ->
            FormPadding.applyTo(params, padding)
        }

        // Setting the params back makes the view pick up the changed gravity, margins and height
        // on its next layout.
        dialog.layoutParams = params
    }
}
