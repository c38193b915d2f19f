/*
 * Turns the dialog into a bottom sheet with no shade, no padding or margins, the sticker sheet
 * background, bottom gravity and no close button. DialogStyler applies it after the base style, so
 * these values replace the base ones.
 */
package app.dialog

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.setMargins
import androidx.core.view.setPadding
import app.db.DrawableIds
import com.gardafen.members.sdk.data.DialogModel

internal class StickerSheetStyle(private val shade: View, private val dialog: View, private val closeButton: View) :
    DialogStyle {
    override fun apply(dialogData: DialogModel) {
        shade.visibility = View.GONE

        dialog.setPadding(0)
        dialog.setBackgroundResource(DrawableIds.stickerSheetBackground)

        val params = dialog.layoutParams as FrameLayout.LayoutParams
        params.gravity = Gravity.BOTTOM
        params.setMargins(0)
        dialog.layoutParams = params

        closeButton.visibility = View.GONE
    }
}
