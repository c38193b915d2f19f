/*
 * Builds a survey block for a form: a rating view stacked above a row that holds a negative text
 * button and a submit call-to-action button. The submit button stays hidden, or greyed and
 * disabled while the voice assistant is active, until the rating view reports a selection.
 * Submitting posts the chosen rating with the screen's consult_id from a background coroutine,
 * then passes the survey field's action to the controller. The negative button passes a
 * dialog-dismiss action built here. The constructor links the field back to this view.
 */
package app.db

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import app.layout.FieldLayoutRenderer
import app.network.ApiClient
import app.screens.ControllerActions
import app.ui.ColorUtils
import app.ui.FormField
import com.gardafen.members.sdk.MainActivity as MainActivity2
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.views.ButtonFieldView
import com.gardafen.members.sdk.views.CtaButton
import com.gardafen.members.sdk.views.SurveyRatingView
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FormSurveyWithButtons(activityBase: MainActivity2, field: Field2, viewController: ControllerActions) : LinearLayout(activityBase), FormField {
    companion object Factory {
        private val tag = "formSurveyWithButtons"

        /**
         * The companion can read the private fieldView, so sendRating and getFieldValue both read
         * the rating through this helper.
         */
        private fun getFieldView(view: FormSurveyWithButtons): SurveyRatingView {
            return view.fieldView
        }

        /**
         * sendRating only starts a coroutine and returns, so the controller action runs without
         * waiting for the request. The action is dispatched even when no consult_id is found and
         * no rating is sent.
         */
        private fun onSubmitClick(form: FormSurveyWithButtons, view: View) {
            form.sendRating()
            form.controller.onAction(form.surveyField.action, form.surveyField)
        }

        /**
         * Dispatches the synthetic negative field's own action (type "dialog", value "dismiss")
         * together with that field.
         */
        private fun onNegativeClick(form: FormSurveyWithButtons, negativeButton: ButtonFieldView, view: View) {
            form.controller.onAction(negativeButton.field.action, negativeButton.field)
        }

        fun getTag() = tag
        /**
         * Padding is applied only when the root is a ConstraintLayout. The method returns true on
         * every path.
         */
        fun attachTo(context: MainActivity2, root: ViewGroup, field: Field2, index: Int, controllerActions: ControllerActions): Boolean {
            val view = FormSurveyWithButtons(context, field, controllerActions)
            FieldLayoutRenderer.attachView(view, root, index)
            if (root is ConstraintLayout) {
                FieldLayoutRenderer.applyFieldPadding(context, field)
            }
            return true
        }
    }
    private val surveyField = field
    private val controller = viewController
    private val fieldView: SurveyRatingView

    init {
        setOrientation(VERTICAL)
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        fieldView = SurveyRatingView(activityBase, field)
        val submitButton = CtaButton(activityBase, createPositiveButton())
        // Width 0 with weights 3 here and 2 on the negative button splits the row 3:2, so submit
        // takes 60% and the negative button 40%.
        submitButton.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 3F)

        // With the voice assistant active, submit shows greyed and disabled. Otherwise it is
        // INVISIBLE, which still keeps its layout space, so the 3:2 split holds before a rating is
        // chosen.
        if (SdkCore.isVoiceAssistantActive()) {
            submitButton.setBackgroundColor(ColorUtils.colorFromName(context, "darkGray"))
            submitButton.isEnabled = false
        }
        else {
            submitButton.visibility = View.INVISIBLE
        }

        submitButton.setOnClickListener { onSubmitClick(this, it) }

        // Selecting a rating makes submit visible in both modes. It also re-enables submit and
        // turns it purple when the voice assistant is active.
        fieldView.setOnRatingSelected {
            if (SdkCore.isVoiceAssistantActive()) {
                submitButton.setBackgroundColor(ColorUtils.colorFromName(context, "purple"))
                submitButton.isEnabled = true
            }
            submitButton.visibility = View.VISIBLE
        }

        val negativeButton = ButtonFieldView(activityBase, createNegativeButton())
        negativeButton.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2F)
        negativeButton.gravity = Gravity.CENTER
        // The click listener is set on the button view's first child rather than on the
        // ButtonFieldView itself.
        negativeButton.getChildAt(0).setOnClickListener { onNegativeClick(this, negativeButton, it) }

        val buttons = LinearLayout(context)
        buttons.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        buttons.orientation = HORIZONTAL
        buttons.addView(negativeButton)
        buttons.addView(submitButton)

        addView(fieldView)
        addView(buttons)

        // Stores this view on the field so code holding the field can reach its view.
        field.view = this
    }
    /**
     * Builds a text field, titled from the "survey_negative_button" string and styled bold, that
     * carries a dialog-dismiss action.
     */
    private fun createNegativeButton() : Field2 {
        val field = Field2()
        field.type = "text"
        field.title = SdkCore.listener.getLocalizedString("survey_negative_button")
        field.params = arrayListOf("TDFieldOptionBold")
        val action = Action()
        action.type = "dialog"
        action.value = "dismiss"
        field.action = action
        return field
    }
    /**
     * No action is set here; the submit handler dispatches surveyField.action instead.
     */
    private fun createPositiveButton() : Field2 {
        val field = Field2()
        field.type = "callToActionButton"
        field.color = "purple"
        field.title = SdkCore.listener.getLocalizedString("survey_positive_button")
        return field
    }

    private  fun sendRating() {
        // Takes the text of the first hidden field named "consult_id". A null screen, missing
        // hidden fields or no match leaves this null, and then nothing is posted.
        val consultID = controller.screen?.hiddenFields?.firstOrNull { it.name == "consult_id" }?.text
        if (consultID != null) {
            // The request map is built inside the coroutine, so the rating is read when the
            // coroutine runs.
            GlobalScope.launch {
                SdkCore.appConfig.makeApiCall(
                    ApiClient.HttpMethod.POST,
                    "/submit_rating",
                    hashMapOf("answer" to getFieldView(this@FormSurveyWithButtons).fieldValue, "consult_id" to consultID),
                    false
                )
            }
        }
    }
    /**
     * update, clear and setFieldValue do nothing, so the value comes only from the rating view.
     */
    override fun update() {}
    override fun clear() {}

    override fun getField() = surveyField
    override fun getFieldValue(): Any? = getFieldView(this).fieldValue

    override fun setFieldValue(value: Any?) {}

    override fun getBottomMargin() = 0
}
