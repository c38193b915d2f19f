/*
 * Shows a list of treatment rows placed under an add-treatment link field, and lets the user
 * remove or edit each row. addTreatmentFromData turns a map of values into a row field and stores
 * it, with the field it should follow, in treatmentFields. onScreenSet and onEvent then insert
 * that row through attachPendingFields and clear the map. Tapping a row opens a dialog: Remove
 * deletes the row, and Edit pushes a TreatmentEditScreen and records the row in pendingField so
 * that the next built row takes its place. pendingTreatments counts rows built minus rows removed
 * and decides whether the empty-history placeholder returns.
 */
package app.screens;

import android.app.Dialog;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.ChoiceFieldView;

import app.chat.BaseScreen;
import app.db.ViewIds;
import app.events.AppEvent;
import app.events.EventSource;
import app.network.ServerRequest;
import app.ui.AppUtils;
import app.ui.FormField;
import app.ui.JsonConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that lists treatments and lets the user add, edit or remove them.
 */
public final class AddTreatmentScreen extends BaseScreen {

    /**
     * View of the field named add_treatment_link, set in onScreenSet only when that field exists
     * and its view is a FormField; new rows go after its field unless an edit replaces a row.
     */
    private FormField addTreatmentLink;
    /**
     * Row chosen through the dialog's Edit button; addTreatmentFromData reads it to place the
     * replacement row, and onEvent clears it after inserting.
     */
    private Field2 pendingField;
    /**
     * Holds the key "add" for the row to insert and the key "after" for the field it follows;
     * filled by addTreatmentFromData and emptied once attachPendingFields has run.
     */
    private HashMap<String, Field2> treatmentFields;
    /**
     * Cached placeholder field, saved before the placeholder view is removed so the remove handler
     * can insert it again when the screen's field list lacks it.
     */
    private Field2 emptyTreatmentField;
    /**
     * When non-null, a removed treatment's name is dropped from this list.
     */
    private ArrayList<String> selectedTreatments;
    /**
     * Incremented for every row built and decremented for every removal, including the removal
     * done when an edited row is replaced.
     */
    private int pendingTreatments = 0;
    /**
     * Set to this screen in onScreenSet and handed to the edit screen as its modal delegate.
     */
    private AddTreatmentScreen delegateScreen;

    /**
     * Shows the dialog offering to remove or edit the given treatment.
     */
    private void showTreatmentDialog(final ChoiceFieldView choice) {
        // A null choice shows no dialog.
        if (choice != null) {
            String headerString = choice.getField().title;
            // A non-empty title gets a leading newline, and an empty title stays empty.
            if (!headerString.isEmpty()) headerString = "\n" + headerString;
            final Dialog dialog = activity.createDialog();
            dialog.show();

            TextView dialogHeader = (TextView)dialog.findViewById(ViewIds.dialogTitle);
            dialogHeader.setText(headerString);

            TextView cancelButton = (TextView)dialog.findViewById(ViewIds.dialogCancel);
            cancelButton.setText(getCancelText());
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel only calls activity.close(), leaving the row as it is.
                    activity.close();
                }
            });

            RadioGroup radioGroup = (RadioGroup)dialog.findViewById(ViewIds.dialogOptions);

            RadioButton removeButton = AppUtils.createRadioButton(activity);
            removeButton.setText(getRemoveText());
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the row's view and its request param before the scan below, so the
                    // row no longer counts as a treatment.
                    onTreatmentRemoved(choice.getField().name);
                    boolean containsTreatment = false;
                    // Stops at the first remaining FormField whose params mark it as a treatment
                    // row.
                    for (Map.Entry<String, View> stringViewEntry : fieldViews.entrySet()) {
                        View view = stringViewEntry.getValue();
                        if (view instanceof FormField) {
                            FormField field = (FormField)view;
                            if (field.getField().params.contains("TDFieldOptionIsTreatment")) {
                                containsTreatment = true;
                                break;
                            }
                        }
                    }
                    // The placeholder returns only if no treatment row is left and the counter has
                    // dropped below 1; the screen's own field takes precedence over the cached
                    // one.
                    if (!containsTreatment && pendingTreatments < 1) {
                        Field2 blankField = null;
                        List<Field2> fields = getScreen().fields;
                        for (Field2 field : fields) {
                            if (field.name.equals("empty_treatment_history")) {
                                blankField = field;
                                break;
                            }
                        }
                        if (blankField != null) {
                            insertField(blankField, addTreatmentLink.getField());
                        } else if (emptyTreatmentField != null) {
                            insertField(emptyTreatmentField, addTreatmentLink.getField());
                        }
                    }
                    if (selectedTreatments != null) {
                        try {
                            // Finds the first data key ending in '1', the suffix
                            // addTreatmentFromData reads as the treatment name; a JSONException
                            // from the lookup is ignored and leaves the list as it was.
                            String lastKey = "";
                            Iterator<String> iterator = choice.getField().action.data.keys();
                            while (iterator.hasNext() && lastKey.isEmpty()) {
                                String key = iterator.next();
                                if (!key.isEmpty() && key.charAt(key.length() - 1) == '1') {
                                    lastKey = key;
                                }
                            }
                            String treatmentName = choice.getField().action.data.getString(lastKey);
                            if (selectedTreatments.contains(treatmentName)) {
                                selectedTreatments.remove(treatmentName);
                            }
                        } catch (JSONException e) {}
                    }
                    activity.close();
                }
            });
            radioGroup.addView(removeButton);

            RadioButton editButton = AppUtils.createRadioButton(activity);
            editButton.setText(getEditText());
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stored before the edit screen opens, so the data coming back replaces this
                    // row instead of adding a new one.
                    pendingField = choice.getField();
                    try {
                        if (pendingField != null){
                            // The row's stored JSON data becomes the edit screen's editParams,
                            // which prefills it with the current values.
                            HashMap<String, String> data = (HashMap)JsonConverter.unwrap(choice.getField().action.data);
                            Screen screenToOpen = SdkCore.eventSink.findScreenByName(addTreatmentLink.getField().action.value);
                            // If no screen matches the link's action value, the handler returns
                            // without calling activity.close().
                            if (screenToOpen == null)
                                return;
                            screenToOpen.progress = -1;
                            screenToOpen.modalDelegate = delegateScreen;
                            TreatmentEditScreen action = new TreatmentEditScreen();
                            action.editParams = data;
                            action.screen = screenToOpen;
                            navigator.pushScreen(action, null);
                        }
                    } catch (JSONException e) {}
                    activity.close();
                }
            });
            radioGroup.addView(editButton);
        }
    }

    /**
     * Does nothing unless both keys are present. Once the row is inserted, a ChoiceFieldView for
     * it gets a click listener that opens the remove/edit dialog.
     */
    private void attachPendingFields(HashMap<String, Field2> fields) {
        if (fields.containsKey("add") && fields.containsKey("after")) {
            Field2 fieldToAdd = fields.get("add");
            if (fieldToAdd != null) {
                insertField(fieldToAdd, fields.get("after"));
                if (fieldViews.get(fieldToAdd.name) instanceof ChoiceFieldView) {
                    final ChoiceFieldView choice = (ChoiceFieldView)fieldViews.get(fieldToAdd.name);
                    choice.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showTreatmentDialog(choice);
                        }
                    });
                }
            }
        }
    }

    /**
     * Called whenever a treatment is removed.
     *
     * @param treatmentName
     *     the name of the treatment
     */
    private void onTreatmentRemoved(String treatmentName) {
        // Also drops the request param with the row's name, so the removed row's value is not
        // sent.
        pendingTreatments--;
        removeField(treatmentName);
        request.params.remove(treatmentName);
    }

    @Override
    public void onEvent(AppEvent event, HashMap<EventSource, Object> data) {
        // After the base handling, inserts any row queued by addTreatmentFromData, then discards
        // the map's entries and the edit marker.
        super.onEvent(event, data);
        if (treatmentFields != null && !treatmentFields.isEmpty()) {
            attachPendingFields(treatmentFields);
            treatmentFields.clear();
            if (pendingField != null)
                pendingField = null;
        }
    }

    /**
     * Builds a treatment field from the given data and queues it for insertion.
     *
     * @param treatmentData the treatment values, keyed by names whose last character tells the value apart
     */
    public void addTreatmentFromData(HashMap treatmentData) {
        // Keys are read by their last character: '1' name, '2' type, '3' group, '5' status, and
        // any other suffix is ignored; every value must be a String. For example, suffixes 1
        // "Aspirin", 2 "Tablet", 3 "Oral" and 5 "N" give the name "Aspirin-Tablet-Oral-N", the
        // subtitle "Tablet, oral" and the params IsInactive and IsTreatment.
        AppUtils.resetForm(activity);

        String treatmentName = "";
        String treatmentType = "";
        String treatmentGroup = "";
        String treatmentSubtitle = "";
        String treatmentStatus = "";
        // When two keys share a suffix, the one iterated later wins.
        for (String key : (Set<String>)treatmentData.keySet()) {
            char suffix = key.charAt(key.length() - 1);
            String value = (String)treatmentData.get(key);
            switch (suffix) {
                case '1' : treatmentName = value;
                    break;
                case '2' : treatmentType = value;
                    break;
                case '3' : treatmentGroup = value;
                    break;
                case '5' : treatmentStatus = value;
                    break;
            }
        }
        // The status "YES" or "Y" (the form's "Still using" switch) counts as active; a missing
        // status makes the treatment inactive.
        boolean isActive = treatmentStatus.equals("YES") || treatmentStatus.equals("Y");
        ArrayList<String> treatmentOptions = new ArrayList<>();
        if (!isActive) treatmentOptions.add("TDFieldOptionIsInactive");
        Field2 afterField = addTreatmentLink.getField();
        boolean isLast = false;
        // There are three placements: a visible placeholder is removed and the row becomes last;
        // an edited row is replaced in place; otherwise the row goes right after the link.
        if (fieldViews.containsKey("empty_treatment_history")) {
            if (emptyTreatmentField == null) {
                emptyTreatmentField = Field2.getFieldByName(getScreen().fields, "empty_treatment_history");
            }
            removeField("empty_treatment_history");
            isLast = true;
        } else if (pendingField != null) {
            View sibling = pendingField.view;
            if (sibling != null) {
                ViewParent siblingParent = sibling.getParent();
                if (siblingParent != null && siblingParent instanceof LinearLayout) {
                    LinearLayout siblingLayout = (LinearLayout)siblingParent;
                    // The row is placed after the view just above the one being edited, so the
                    // edit keeps its position. A view missing from the layout, or its first
                    // child, skips the replacement.
                    int siblingIndex = siblingLayout.indexOfChild(pendingField.view);
                    siblingIndex--;
                    if (siblingIndex >= 0) {
                        View siblingView = siblingLayout.getChildAt(siblingIndex);
                        if (siblingView instanceof FormField) {
                            afterField = ((FormField)siblingView).getField();
                        }
                        // The replacement inherits the IsLast mark from the row it replaces, and
                        // the old row is removed at once.
                        isLast = pendingField.params.contains("TDFieldOptionIsLast");
                        onTreatmentRemoved(pendingField.name);
                        pendingField = null;
                    }
                }
            }
        }
        if (isLast) {
            treatmentOptions.add("TDFieldOptionIsLast");
        }
        treatmentOptions.add("TDFieldOptionIsTreatment");
        String treatmentSubtitleString = "";
        // Type alone gives "Tablet" and group alone gives "Oral" with its case kept; both give
        // "Tablet, oral", with the group lowercased using English rules.
        if (treatmentType != null && !treatmentType.isEmpty()) {
            treatmentSubtitleString = treatmentType;
        };
        if (treatmentGroup != null && !treatmentGroup.isEmpty()) {
            if (!treatmentSubtitleString.isEmpty()) {
                treatmentSubtitleString = treatmentSubtitleString + ", " +
                        treatmentGroup.toLowerCase(Locale.ENGLISH);
            } else {
                treatmentSubtitleString = treatmentGroup;
            }
        }
        Field2 treatmentField = new Field2();
        treatmentField.params = treatmentOptions;
        // This name keys the row in fieldViews and in request params, which onTreatmentRemoved
        // clears; two treatments with identical values get the same name.
        treatmentField.name = treatmentName + "-" + treatmentType + "-" + treatmentGroup + "-" + treatmentStatus;
        treatmentField.title = treatmentName;
        treatmentField.text = treatmentSubtitleString;
        treatmentField.type = "cellWithSubtitle";
        Action action = new Action();
        try {
            // The raw data is kept for the Edit button; if wrapping fails, action.data stays
            // unset.
            action.data = (JSONObject)JsonConverter.wrap(treatmentData);
        } catch (JSONException ex) {}
        treatmentField.action = action;
        List<FieldOption> options = new ArrayList<>();
        // Builds a Y/N choice with exactly one option selected: Y when active, N otherwise.
        String[] values = {"Y", "N"};
        for (int i = 0; i < values.length; i++) {
            String value = values[i];
            boolean selected = (isActive && value.equals("Y")) || (!isActive && value.equals("N"));
            FieldOption option = new FieldOption();
            option.name = value;
            option.text = value;
            option.value = value;
            option.selected = selected;
            options.add(option);
        }
        treatmentField.options = options;
        // A new map each call, so a row that is built but not yet inserted is replaced by the next
        // one.
        treatmentFields = new HashMap<>();
        treatmentFields.put("add", treatmentField);
        treatmentFields.put("after", afterField);
        pendingTreatments++;
    }

    @Override
    public void onScreenSet(Screen screen) {
        // Assigned before super.onScreenSet so the delegate is ready for anything that call
        // triggers.
        delegateScreen = this;
        super.onScreenSet(screen);
        Field2 linkField = Field2.getFieldByName(screen.fields, "add_treatment_link");
        if (linkField != null) {
            View linkView = linkField.view;
            if (linkView != null && linkView instanceof FormField) {
                addTreatmentLink = (FormField)linkView;
            }
        }
        // Pending data is keyed by screen name; each JSONObject whose first key contains "_TREAT."
        // becomes a row and is inserted at once instead of waiting for onEvent.
        HashMap<String, Object> data = navigator.pendingData.get(this.screen.name);
        if (data != null) {
            for (Object o : data.keySet()) {
                Object value = data.get(o);
                if (value instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject)value;
                    String key = jsonObject.keys().next();
                    if (key != null && key.contains("_TREAT.")) {
                        try {
                            HashMap<String, Object> elementData = JsonConverter.toMap(jsonObject);
                            addTreatmentFromData(elementData);
                            if (treatmentFields != null && !treatmentFields.isEmpty()) {
                                attachPendingFields(treatmentFields);
                                treatmentFields.clear();
                            }
                        } catch (JSONException ex) {}
                    }
                }
            }
        }
        // Set last, after the restored rows have been inserted.
        this.screen.delegate = this;
    }

    @Override
    public ServerRequest buildRequest() {
        // Values from the DermAddTreatment screen's fields are dropped from the request params so they
        // are not sent with this screen's request.
        Screen svcController = SdkCore.eventSink.findScreenByName("DermAddTreatment");
        if (svcController != null && svcController.fields != null) {
            for (Field2 field : svcController.fields) {
                if (request.params.containsKey(field.name)) {
                    request.params.remove(field.name);
                }
            }
        }
        return super.buildRequest();
    }

    /**
     * Returns the text displayed on the "Cancel" button.
     *
     * @return the text to show on the "Cancel" button
     */
    public String getCancelText() {
        return context.getString(android.R.string.cancel);
    }

    /**
     * Returns the text displayed on the "Edit Treatment" item.
     *
     * @return the text to show on the "Edit Treatment" item
     */
    public String getEditText() {
        // The English label text is the lookup key for the localized string.
        return SdkCore.listener.getLocalizedString("Edit Treatment");
    }

    /**
     * Returns the text displayed on the "Remove Treatment" button.
     *
     * @return the text displayed on the "Remove Treatment" button
     */
    public String getRemoveText() {
        return SdkCore.listener.getLocalizedString("Remove Treatment");
    }

}
