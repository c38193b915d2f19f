/*
 * Collects a medication entry and hands it to the screen's delegate. The add button, wired in
 * bindFields, runs saveMedication. It validates the form, reads dosage, frequency and status from
 * the views in fieldViews, and takes name, code and code type from the JSONObject in screen_data.
 * It then calls the delegate when it implements MedicalHistoryScreen.MedicationSelectListener and
 * schedules navigation to MyMedicalHistory.
 */
package app.screens;

import android.view.View;

import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.SwitchFieldView;
import com.gardafen.members.sdk.views.FormFieldView;

import org.json.JSONObject;

import app.chat.BaseScreen;
import app.ui.AppUtils;

public final class MedicationScreen extends BaseScreen {

    /**
     * Returns before touching the delegate or scheduling navigation when validateForm fails.
     */
    private void saveMedication() {
        AppUtils.hideKeyboard(activity);

        // validate the form...
        if (!validateForm())
            return;

        // get the details...
        String dosage = "";
        View dosageField = fieldViews.get("medication_dosage");
        if (dosageField != null && dosageField instanceof FormFieldView) {
            FormFieldView dosageDataField = (FormFieldView)dosageField;
            // A missing or non-form dosage view leaves the dosage as an empty string, which is
            // still passed on.
            dosage = dosageDataField.getText();
        }

        String frequencyName = "";
        String frequencyCode = "";
        View frequencyField = fieldViews.get("medication_frequency");
        if (frequencyField != null && frequencyField instanceof FormFieldView) {
            FormFieldView frequencyDataField = (FormFieldView)frequencyField;
            // The visible text is passed on as the frequency name and the field's value as its
            // code.
            frequencyName = frequencyDataField.getText();
            frequencyCode = frequencyDataField.getFieldValue();
        }
        // The frequency code is read only when the frequency view is a FormFieldView; otherwise
        // it stays empty.

        boolean isActive = false;
        View activeField = fieldViews.get("statusQuestion");
        // Defaults to inactive when statusQuestion is not a SwitchFieldView.
        if (activeField != null && activeField instanceof SwitchFieldView) {
            SwitchFieldView activeDataField = (SwitchFieldView)activeField;
            isActive = activeDataField.isSwitchChecked();
        }

        String name = "";
        String code = "";
        String drugType = "";
        Object selected = screen.data.get("screen_data");
        // Without a JSONObject in screen_data, name, code and type are all sent as empty strings.
        if (selected != null && selected instanceof JSONObject) {
            JSONObject med = (JSONObject)selected;
            name = med.optString("name");
            code = med.optString("code");
            drugType = med.optString("code_type");
        }

        // save
        Object delegate = screen.delegate;
        // A missing or mismatched delegate drops the entry, but navigation still runs.
        if (delegate != null && delegate instanceof MedicalHistoryScreen.MedicationSelectListener) {
            MedicalHistoryScreen.MedicationSelectListener medListener = (MedicalHistoryScreen.MedicationSelectListener)delegate;
            medListener.onMedicationSelected(name, code, drugType, dosage, frequencyCode, frequencyName, isActive);
        }

        // return back to the medications...
        activity.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 100 ms later on the activity's handler, after the delegate call has
                // returned.
                navigator.navigateTo(true, false, "MyMedicalHistory");
            }
        }, 100);
    }

    // MARK: Lifecycle

    @Override
    public void bindFields(Screen screen) {
        super.bindFields(screen);

        // Save
        View addButtonObj = fieldViews.get("addButton");
        // Without an addButton view there is no way to save.
        if (addButtonObj != null)
            addButtonObj.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveMedication();
                }
            });
    }
}
