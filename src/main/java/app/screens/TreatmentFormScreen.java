/*
 * Form for a treatment entry that hands its values back to the AddTreatmentScreen it was opened
 * from. onScreenSet prepares switch cells and the add button before the base class builds the
 * views, then wires the button to submitForm and fills in prefilledValues. A non-empty
 * prefilledValues map makes the form act as an edit: the button is relabelled and the fields start
 * filled.
 */
package app.screens;

import app.chat.BaseScreen;
import app.ui.FormField;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.FormFieldView;
import com.gardafen.members.sdk.views.SwitchFieldView;

import java.util.HashMap;

public final class TreatmentFormScreen extends BaseScreen {
    /**
     * Footer field named addButton, or null; it is looked up again on each onScreenSet.
     */
    private Field2 addButtonField;
    /**
     * Values keyed by field name. They must be set before onScreenSet to take effect, and
     * submitForm clears them.
     */
    public HashMap<String, String> prefilledValues;
    public HashMap<String, Object>formValues;
    public void submitForm() {
        if (addButtonField != null) {
            // Validation runs on the add button field, and a false result stops the submit before
            // any values are read.
            boolean allValid = validateField(addButtonField);
            if (!allValid) return;
        }

        HashMap<String, String> fieldValues = new HashMap<>();
        for (Field2 field : screen.fields) {
            // Only FormField views with a non-null value are collected, each stored as a String
            // under its field name.
            if (field.view instanceof FormField) {
                FormField formField = (FormField) field.view;
                if (formField.getFieldValue() != null) {
                    fieldValues.put(field.name, (String) formField.getFieldValue());
                }
            }
        }
        // Pass the form data back to AddTreatmentScreen, and return to it
        if (screen.modalDelegate != null &&
                screen.modalDelegate instanceof AddTreatmentScreen) {
            AddTreatmentScreen anchorScreen = (AddTreatmentScreen) screen.modalDelegate;
            anchorScreen.addTreatmentFromData(fieldValues);
            // Returns to the anchor by its screen name once it has the data.
            navigator.navigateTo(true, false, anchorScreen.screen.name);
        }
        // Cleared even when no anchor took the data, so a later onScreenSet on this instance is no
        // longer treated as an edit.
        if(prefilledValues!=null)
            prefilledValues.clear();
    }

        @Override
        public void onScreenSet(Screen data) {
            // Each switch cell gets text Y and a Y option before the base class builds it; every
            // call appends another option.
            for(Field2 field :data.fields){
                if(field.type.equals("cellWithSwitch")){
                  field.text = "Y";
                    FieldOption option = new FieldOption();
                    option.field = field;
                    option.name = "Y";
                    option.value = "Y";
                    option.text = "Y";
                    field.options.add(option);
                }
            }
            addButtonField = Field2.getFieldByName(data.footerFields, "addButton");
            // The button becomes a save label, before super builds it, only when the form was
            // opened with prefilled values, which is treated as an edit.
            if(addButtonField!=null && prefilledValues!=null && prefilledValues.size()>0){
                addButtonField.title = SdkCore.listener.getLocalizedString("Save Treatment");
            }
            super.onScreenSet(data);

            if (addButtonField != null) {
                addButtonField.setOnActionListener(new ClickActionListener() {
                    @Override
                    public void onClick(Field2 field) {
                        submitForm();
                    }
                });
            }
            if(prefilledValues!=null && prefilledValues.size()>0) {
                for (Field2 formField : data.fields) {
                    if (prefilledValues.containsKey(formField.name)) {
                        if(formField.view instanceof FormFieldView) {
                            ((FormFieldView) formField.view).setTextValue(prefilledValues.get(formField.name));
                        }else if(formField.view instanceof SwitchFieldView){
                            // Switches are checked for YES or Y and unchecked for any other value,
                            // while text fields take the value as it is.
                            if(prefilledValues.get(formField.name).equals("YES")||prefilledValues.get(formField.name).equals("Y")) {
                                ((SwitchFieldView) formField.view).setChecked(true);
                            }else{
                                ((SwitchFieldView) formField.view).setChecked(false);
                            }
                        }
                    }
                }
            }
        }
    }
