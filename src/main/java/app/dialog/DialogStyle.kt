/*
 * Common contract for styles that change their views from a DialogModel.
 */
package app.dialog

import com.gardafen.members.sdk.data.DialogModel

internal interface DialogStyle {
    fun apply(dialogData: DialogModel)
}
