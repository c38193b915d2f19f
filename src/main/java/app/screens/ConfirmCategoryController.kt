/*
 * Runs a category-confirmation screen. The confirm button stays disabled until the categories
 * radio field has a selection. Pressing the button passes the selected name to a MessageRoomScreen
 * on the navigator stack, and then BaseScreen handles the action.
 */
package app.screens

import app.chat.BaseScreen
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.views.CtaButton
import com.gardafen.members.sdk.views.FormRadioButtonsField

class ConfirmCategoryController : BaseScreen() {

    override fun onAction(action: Action?, field: Field2?) {
        if (field?.name == "confirm_button") {
            if (action != null && action.needsValidation) {
                if (!validateField(field!!)) {
                    return
                }
            }
            // If the categories view is missing or nothing is selected, this returns early, so
            // super.onAction is never called for the button.
            val categories = fieldViews["categories"] as? FormRadioButtonsField ?: return
            val category = categories.getSelectedFieldName() ?: return
            // lastOrNull picks the last MessageRoomScreen in screenStack; if there is none, no
            // category is set.
            val room = activity.navigator.screenStack.filterIsInstance<MessageRoomScreen>().lastOrNull()
            room?.setCategory(category)
        }
        super.onAction(action, field)
    }


    override fun onScreenSet(screen: Screen?) {
        super.onScreenSet(screen)
        val button = fieldViews["confirm_button"] as? CtaButton
        val categories = fieldViews["categories"] as? FormRadioButtonsField

        if (button == null || categories == null) return

        button.setEnabled(false)

        categories.setSelectionChangeListener {
            button.setEnabled(categories.getSelectedFieldName() != null)
        }
    }

    companion object
}
