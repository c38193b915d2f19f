/*
 * Fills a doctor details screen from the doctor object passed in screen_data before the base class
 * builds its views. onScreenSet stores selectedData and copies the whole screen data onto the
 * screen action and the editButton action. It parses the doctor with
 * DoctorListScreen.parseProvider and writes name, specialty, phone and fax into the matching
 * Field2 entries. The make-primary checkbox is disabled only after super.onScreenSet has created
 * the views.
 */
package app.screens;

import java.util.List;

import org.json.JSONObject;

import app.chat.BaseScreen;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Doctor;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.CheckboxGroupFieldView;

public final class DoctorDetailsScreen extends BaseScreen {
    /**
     * Kept as a field because the checkbox's view exists only after super.onScreenSet, which runs
     * after this lookup.
     */
    private Field2 makePrimaryField;
    private JSONObject selectedDoctor;

    // MARK: Lifecycle

    @Override
    public void onScreenSet(Screen screen) {
        // bind extension data if required
        Object screenData = screen.data.get("screen_data");
        if (screenData != null && screenData instanceof JSONObject) {
            JSONObject screenDataObj = (JSONObject)screenData;
            // Null when screen_data has no selectedData object; in that case no doctor field is
            // filled.
            selectedDoctor = screenDataObj.optJSONObject("selectedData");

            // we want to return our screen data.
            if (this.screen.action != null) {
                // Sets the action on this.screen, the base class's field, rather than on the
                // screen argument used for the field lookups.
                this.screen.action.data = screenDataObj;
            }
            // The edit link opens the form on this doctor too.
            Field2 editButton = Field2.getFieldByName(screen.fields, "editButton");
            if (editButton != null && editButton.action != null)
                editButton.action.data = screenDataObj;
        }

        JSONObject doctorObj = selectedDoctor;
        if (doctorObj != null) {
            // fields to display...
            List<Field2> fields = screen.fields;
			
			// parse data
            Doctor doctor = DoctorListScreen.parseProvider(activity, doctorObj);

            // add doctor data from the JSON
            Field2 doctorName = Field2.getFieldByName(fields, "doctor_name");
            if (doctorName != null) {
                doctorName.text = doctor.fullName;
            }

            Field2 doctorSpecialty = Field2.getFieldByName(fields, "doctor_specialty");
            if (doctorSpecialty != null) {
                // An empty specialty shows the localized "None" instead of a blank line.
                if (doctor.speciality.isEmpty())
                    doctorSpecialty.text = SdkCore.listener.getLocalizedString("None");
                else
                    doctorSpecialty.text = doctor.speciality;
            }

            Field2 phoneButton = Field2.getFieldByName(fields, "doctor_phone_button");
            if (phoneButton != null) {
                // With an extension the title becomes number, " +", extension; for example "(555)
                // 010-0000" and "12" give "(555) 010-0000 +12". The action value gets only the
                // number, without the extension.
                if (doctor.extensionPhoneNumber.isEmpty())
                    phoneButton.title = doctor.formattedPhoneNumber;
                else
                    phoneButton.title = doctor.formattedPhoneNumber + " +" + doctor.extensionPhoneNumber;
                if (phoneButton.action != null)
                    phoneButton.action.value = doctor.formattedPhoneNumber;
            }

            // Either entry may be null when the screen lacks that field.
            Field2[] faxFields = new Field2[]{
                    Field2.getFieldByName(fields, "doctor_fax_button"),
                    Field2.getFieldByName(fields, "doctor_fax_label")
            };
            // Null entries are skipped, and the break ends the loop after the first non-null
            // field. When both fields exist, only the button is filled or hidden.
            for (Field2 faxButton : faxFields) {
                if (faxButton == null) continue;

                if (!doctor.formattedFaxNumber.isEmpty()) {
                    if (doctor.extensionFaxNumber.isEmpty())
                        faxButton.title = doctor.formattedFaxNumber;
                    else
                        faxButton.title = doctor.formattedFaxNumber + " +" + doctor.extensionFaxNumber;
                } else {
                    // With no fax number the field gets the TDFieldOptionIgnore param instead of a
                    // title.
                    faxButton.params.add("TDFieldOptionIgnore");
                }
                break;
            }

            // preselect the checkbox if the doctor is already the primary doctor.
            makePrimaryField = Field2.getFieldByName(fields, "makePrimaryCheckbox");
            // Only the first option reflects whether the doctor is primary; an empty option list
            // is left untouched.
            if (makePrimaryField != null && makePrimaryField.options.size() > 0)
                makePrimaryField.options.get(0).selected = doctor.isPrimary;
        }
        super.onScreenSet(screen);

        // disable primary preference
        if (makePrimaryField != null && makePrimaryField.view != null) {
            // The cast expects the view built for makePrimaryCheckbox to be a
            // CheckboxGroupFieldView; any other view type throws ClassCastException here.
            CheckboxGroupFieldView checkboxField = (CheckboxGroupFieldView)makePrimaryField.view;
            checkboxField.getCheckbox().setEnabled(false);
        }
    }
}
