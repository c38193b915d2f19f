/*
 * Collects an allergy from a form and hands it to the screen's delegate. bindFields fills the
 * reactant field from a selection passed in screen_data and wires the add button to saveAllergy.
 * saveAllergy validates the form and reads the reactant, reaction and status views from
 * fieldViews. It then calls the delegate when it implements
 * MedicalHistoryScreen.AllergySelectListener and schedules navigation to the MyMedicalHistory
 * screen.
 */
package app.screens;

import android.view.View;

import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.SwitchFieldView;
import com.gardafen.members.sdk.views.FormFieldView;

import org.json.JSONObject;

import app.chat.BaseScreen;
import app.ui.AppUtils;

public final class AllergyScreen extends BaseScreen {

    /**
     * Returns early when validateForm fails, so nothing reaches the delegate and no navigation is
     * scheduled.
     */
    private void saveAllergy() {
        AppUtils.hideKeyboard(activity);

        // validate the form...
        if (!validateForm())
            return;

        // get the details...
        View reactantField = fieldViews.get("allergy_reactantName");

        String reactant = "";
        String reactantCode = "";
        String reactantUid = "";
        boolean isOTCMed = false;
        // check if we're handling a custom selection...
        Object selected = screen.data.get("screen_data");
        // A JSONObject in screen_data takes precedence over the form field. Its name serves as
        // both label and id, its code is passed on and the entry is flagged as an OTC medication,
        // so whatever the field holds is ignored.
        if (selected != null && selected instanceof JSONObject) {
            JSONObject med = (JSONObject)selected;
            reactant = med.optString("name");
            reactantUid = reactant;
            reactantCode = med.optString("code");
            isOTCMed = true;
        } else if (reactantField != null && reactantField instanceof FormFieldView) {
            FormFieldView medDataField = (FormFieldView)reactantField;
            // From the form field, the id is the field's value and the label is its visible text.
            // The code stays empty and the OTC flag stays false.
            reactantUid = medDataField.getFieldValue();
            reactant = medDataField.getText();
        }

        String reaction = "";
        View reactionField = fieldViews.get("allergy_reaction");
        if (reactionField != null && reactionField instanceof FormFieldView) {
            FormFieldView reactionDataField = (FormFieldView)reactionField;
            reaction = reactionDataField.getText();
        }

        // Without a SwitchFieldView under statusQuestion the allergy is reported as inactive.
        boolean isActive = false;
        View activeField = fieldViews.get("statusQuestion");
        if (activeField != null && activeField instanceof SwitchFieldView) {
            SwitchFieldView activeDataField = (SwitchFieldView)activeField;
            isActive = activeDataField.isSwitchChecked();
        }

        // fall back to the reactant name as its id
        if (reactantUid.isEmpty())
            reactantUid = reactant;

        // save!
        Object delegate = screen.delegate;
        // A missing delegate or one of another type drops the entry silently, but the navigation
        // below still runs.
        if (delegate != null && delegate instanceof MedicalHistoryScreen.AllergySelectListener) {
            MedicalHistoryScreen.AllergySelectListener allergyListener = (MedicalHistoryScreen.AllergySelectListener)delegate;
            allergyListener.onAllergySelected(reactantUid, reactant, reactantCode, reaction, isOTCMed, isActive);
        }

        // return back to the medical history...
        activity.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 100 ms later on the activity's handler, after the delegate call has already
                // returned.
                navigator.navigateTo(true, false, "MyMedicalHistory");
            }
        }, 100);
    }

    // MARK: Lifecycle

    @Override
    public void bindFields(Screen screen) {
        super.bindFields(screen);

        // an allergy picked from the search fills the "Allergic to" field
        Object selected = screen.data.get("screen_data");
        View reactantField = fieldViews.get("allergy_reactantName");
        // The instanceof checks also reject null, so a missing selection or a field of another
        // view type leaves the field as bound.
        if (selected instanceof JSONObject && reactantField instanceof FormFieldView)
            ((FormFieldView)reactantField).setText(((JSONObject)selected).optString("name"));

        // save
        View addButtonObj = fieldViews.get("addButton");
        // A screen without an addButton view binds normally but offers no way to save.
        if (addButtonObj != null)
            addButtonObj.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveAllergy();
                }
            });
    }
}
