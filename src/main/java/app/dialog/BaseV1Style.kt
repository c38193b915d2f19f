/*
 * Trims the base dialog look: keeps 8.dp side padding, drops top and bottom padding, and hides the
 * close button.
 */
package app.dialog

import android.view.View
import app.format2.dp
import com.gardafen.members.sdk.data.DialogModel

internal class BaseV1Style(private val dialog: View, private val closeButton: View) : DialogStyle {
    override fun apply(dialogData: DialogModel) {
        val margin = 8.dp
        dialog.setPadding(margin, 0, margin, 0)
        closeButton.visibility = View.GONE
    }
}
