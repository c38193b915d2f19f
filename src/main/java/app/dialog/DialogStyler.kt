/*
 * Styles the same shade, dialog and close button views in three steps. The base style resets them
 * first. A decoration style, picked by the layout's background style, may then override that. The
 * model's layout settings come last and win.
 */
package app.dialog

import android.view.View
import app.layout.Decoration
import com.gardafen.members.sdk.data.DialogModel

internal class DialogStyler(shade: View, dialog: View, closeButton: View) : DialogStyle {
    private val baseStyle = DialogBaseStyle(shade, dialog, closeButton)
    /**
     * Built only the first time a model asks for this decoration.
     */
    private val stickerSheetStyle by lazy { StickerSheetStyle(shade, dialog, closeButton) }
    private val baseV1Style by lazy { BaseV1Style(dialog, closeButton) }
    private val layoutStyle = DialogLayoutStyle(shade, dialog)

    override fun apply(dialogData: DialogModel) {
        baseStyle.apply(dialogData)

        dialogData.layout?.backgroundStyle?.let {
            when (it) {
                Decoration.DIALOG_STICKERSHEET -> stickerSheetStyle.apply(dialogData)
                Decoration.DIALOG_BASE_V1 -> baseV1Style.apply(dialogData)
                else -> {
                    // nothing
                }
            }
        }
        layoutStyle.apply(dialogData)
    }
}
