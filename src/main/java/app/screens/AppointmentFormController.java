/*
 * Validates and adjusts an appointment request form built on the base screen. Validation passes
 * only when the base checks pass and the requested-date fields hold three different values. Before
 * the base screen renders, the communication-method choice is set from the request's phone_only
 * flag. Date-time pickers with no value are not populated. The chosen communication method is
 * copied into delivery parameters on the outgoing request.
 */
package app.screens;

import app.chat.BaseScreen;
import app.network.ServerRequest;
import app.network.ServerResponse;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.DateFieldView;
import com.gardafen.members.sdk.views.FormFieldView;

import java.util.HashSet;
import java.util.Set;

public final class AppointmentFormController extends BaseScreen {
    /**
     * Cached error text. An empty string means it has not been resolved yet, so the lookup in the
     * getter runs again.
     */
    private String alternativeTimeErrorText = "";

    /**
     * Looks up the text in this order: the screen's "alternative_time_error_text" data when
     * present and non-empty, then the localized default. When the voice assistant is active, the
     * result is wrapped in the localized "1 of 1: %s" template.
     */
    private String getAlternativeTimeErrorText() {
        if (this.alternativeTimeErrorText.isEmpty())
            if (this.screen.data.containsKey("alternative_time_error_text") && !this.screen.data.get("alternative_time_error_text").toString().isEmpty()) {
                this.alternativeTimeErrorText = (String) this.screen.data.get("alternative_time_error_text");
            }

        if (this.alternativeTimeErrorText.isEmpty())
            this.alternativeTimeErrorText = SdkCore.listener.getLocalizedString("Selected appointment times must be unique");

        if (SdkCore.isVoiceAssistantActive())
            this.alternativeTimeErrorText = SdkCore.listener.getLocalizedString("1 of 1: %s",
                    this.alternativeTimeErrorText);

        return this.alternativeTimeErrorText;
    }

    @Override
    public boolean validateForm() {
        // The base validation runs first. The uniqueness check only runs when it passes, so base
        // errors are shown before this one.
        boolean success = super.validateForm();

        if (success) {
            Set<String> fieldValues = new HashSet<>();

            // A field counts only when its name contains "requested_dates.", its view is a
            // DateFieldView, and its value is a String. Any other value is skipped rather than
            // counted.
            for (Field2 field : this.screen.fields) {
                if (!field.name.contains("requested_dates.") || !this.fieldViews.containsKey(field.name) ||
                        !(this.fieldViews.get(field.name) instanceof DateFieldView)) {
                    continue;
                }

                DateFieldView dateField = (DateFieldView) this.fieldViews.get(field.name);
                if (!(dateField.getFieldValue() instanceof String))
                    continue;

                fieldValues.add((String) dateField.getFieldValue());
            }

            // The set drops duplicates, so a size of three means three distinct strings. For
            // example, values A, B, A give a size of 2 and fail. Fewer than three qualifying date
            // fields also fails.
            if (fieldValues.size() == 3)
                this.activity.clearErrorState();
            else {
                this.showError(this.getAlternativeTimeErrorText());
                success = false;
            }
        }

        return success;
    }

    @Override
    public void onResponse(ServerResponse response) {
        // Any presented modal is dismissed before the base screen handles the response.
        if (activity.navigator.isPresentingModal())
            activity.navigator.dismissModal();
        super.onResponse(response);
    }

    @Override
    public void onScreenSet(Screen screen) {
        // The lock is removed first, so it stays only when this request has phone_only set to a
        // true Boolean. In that case PHONE is selected, VIDEO is deselected and the lock is
        // re-added. Otherwise VIDEO is selected and PHONE is not. Option names are compared in
        // upper case, so "Phone" also matches.
        for (Field2 field : screen.fields) {
            if (!field.name.equals("communication_method"))
                continue;

            if ((field.params != null) && (field.params.contains("TDFieldOptionLocked")))
                field.params.remove("TDFieldOptionLocked");

            if (this.request.params.containsKey("phone_only") && this.request.params.get("phone_only") instanceof Boolean &&
                    (Boolean) this.request.params.get("phone_only")) {
                for (FieldOption option : field.options) {
                    if (option.name.toUpperCase().equals("VIDEO")) {
                        option.selected = false;
                        continue;
                    }

                    if (option.name.toUpperCase().equals("PHONE")) {
                        option.selected = true;
                    }
                }

                // With null params no lock is added, and the second loop then leaves the down
                // arrow in place.
                if (field.params != null)
                    field.params.add("TDFieldOptionLocked");
            } else {
                for (FieldOption option : field.options) {
                    if (option.name.toUpperCase().equals("VIDEO")) {
                        option.selected = true;
                        continue;
                    }

                    if (option.name.toUpperCase().equals("PHONE")) {
                        option.selected = false;
                    }
                }
            }
        }

        super.onScreenSet(screen);

        // Runs after the base screen has handled the adjusted fields. Only a locked
        // communication_method field has its down arrow removed.
        for (Field2 field : screen.fields) {
            if (!field.name.equals("communication_method") || (field.params == null) || !field.params.contains("TDFieldOptionLocked"))
                continue;
            ((FormFieldView) field.view).removeDownArrow();
        }
    }

    @Override
    public void populateField(Field2 field) {
        // Non-picker fields are always populated. A date-time picker is populated only when its
        // view already holds a value.
        if (!field.type.equals("formDateTimePicker")) {
            super.populateField(field);
        } else {
            DateFieldView dateTimeFormField = (DateFieldView) field.view;
            if (dateTimeFormField.hasValue())
                super.populateField(field);
        }
    }

    @Override
    public ServerRequest buildRequest() {
        ServerRequest sr = super.buildRequest();
        // Applies only when communication_method is present and non-empty. It adds
        // mode_of_delivery "Scheduled" and copies the method's string into method_of_delivery.
        if (sr.params.containsKey("communication_method") &&
            !sr.params.get("communication_method").toString().isEmpty()) {

            sr.params.put("mode_of_delivery", "Scheduled");
            sr.params.put("method_of_delivery", sr.params.get("communication_method").toString());
        }

        return sr;
    }
}
