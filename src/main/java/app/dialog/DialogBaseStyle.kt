/*
 * Sets the default centered dialog look: a grey shade, the dialog background drawable, 8.dp
 * padding with 20.dp at the bottom, 16.dp side margins, wrap-content height and a visible close
 * button. It also resets minimum height, elevation and outline, so values left by an earlier apply
 * on the same views do not carry over.
 */
package app.dialog

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.db.DrawableIds
import app.format2.dp
import app.ui.withAlpha
import com.gardafen.members.sdk.data.DialogModel

internal class DialogBaseStyle(private val shade: View, private val dialog: View, private val closeButton: View) :
    DialogStyle {
    override fun apply(dialogData: DialogModel) {
        shade.visibility = View.VISIBLE
        shade.setBackgroundColor(0xFF565757.toInt().withAlpha(0.7F))

        val margin = 8.dp
        dialog.setPadding(margin, margin, margin, 20.dp)

        dialog.setBackgroundResource(DrawableIds.dialogBackground)
        dialog.minimumHeight = 0
        dialog.elevation = 0F
        dialog.clipToOutline = false
        dialog.outlineProvider = null

        // The cast requires the dialog to sit in a FrameLayout; any other parent throws
        // ClassCastException.
        val params = dialog.layoutParams as FrameLayout.LayoutParams
        params.gravity = Gravity.CENTER
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        val horizontalMargin = 16.dp
        params.setMargins(horizontalMargin, 0, horizontalMargin, 0)
        dialog.layoutParams = params

        closeButton.visibility = View.VISIBLE
    }
}
