/*
 * Drives a payment card form that fills name and billing address fields from the request
 * parameters and adds a card-scan button below the card number field. onScreenSet writes parameter
 * values into empty field definitions, hands the screen to the base class, then calls bindFields,
 * which finds each view under one of two names and sets up the scan button. fillPrefilledFields
 * writes into those views once per instance, guarded by prefilled. Scanning asks for the camera
 * permission under request code 23456 and listens for activity results under code 67890.
 */
package app.chat;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.FormFieldView;

import app.ui.ActivityResultListener;
import app.ui.AppUtils;

import app.ui.DimensionUtils;

import fields.FieldView;

public class CardFormScreen extends BaseScreen {

    /**
     * Becomes true at the end of the first fillPrefilledFields call, whether or not any field was
     * filled, so later calls only run the base class prefill.
     */
    boolean prefilled;

    /**
     * Views located by bindFields. Each is null when neither of its two candidate field names
     * exists on the screen, and every use here checks for null first.
     */
    protected FormFieldView firstNameField, lastNameField, cardNumberField, expMonthField, expYearField, address1Field, address2Field, cityField, stateField, zipField;

    @Override
    public void fillPrefilledFields() {
        // The base prefill runs on every call; the guard below only skips this class's own
        // copying.
        super.fillPrefilledFields();

        if (prefilled)
            return;

        // A field is copied from a general key only when its view exists, the form's own key (here
        // "first_nm") is absent from the request, and the general value is a String. A non-String
        // value leaves the field as it is.
        if (firstNameField != null && !request.params.containsKey("first_nm") && request.params.containsKey("first_name") && request.params.get("first_name") instanceof String) {
            firstNameField.setTextValue((String) request.params.get("first_name"));
        }
        if (lastNameField != null && !request.params.containsKey("last_nm") && request.params.containsKey("last_name") && request.params.get("last_name") instanceof String) {
            lastNameField.setTextValue((String) request.params.get("last_name"));
        }
        if (address1Field != null && !request.params.containsKey("address1") && request.params.containsKey("addresses.0.address_line_1") && request.params.get("addresses.0.address_line_1") instanceof String) {
            address1Field.setTextValue((String) request.params.get("addresses.0.address_line_1"));
        }
        if (address2Field != null && !request.params.containsKey("address2") && request.params.containsKey("addresses.0.address_line_2") && request.params.get("addresses.0.address_line_2") instanceof String) {
            address2Field.setTextValue((String) request.params.get("addresses.0.address_line_2"));
        }

        if (cityField != null && !request.params.containsKey("city") && request.params.containsKey("addresses.0.city") && request.params.get("addresses.0.city") instanceof String) {
            cityField.setTextValue((String) request.params.get("addresses.0.city"));
        }

        if (stateField != null && !request.params.containsKey("state") && request.params.containsKey("addresses.0.state") && request.params.get("addresses.0.state") instanceof String) {
            stateField.setTextValue((String) request.params.get("addresses.0.state"));
        }

        if (zipField != null && !request.params.containsKey("zip") && request.params.containsKey("addresses.0.postal") && request.params.get("addresses.0.postal") instanceof String) {
            String postal = (String) request.params.get("addresses.0.postal");
            // A nine-character postal value is split as ZIP+4, so "123456789" becomes
            // "12345-6789"; any other length is copied unchanged.
            if (postal.length() == 9) {
                postal = postal.substring(0, 5) + "-" + postal.substring(5, 9);
            }
            zipField.setTextValue(postal);
        }

        prefilled = true;
    }

    protected void setupScanCardButton() {

        // When scanning is unsupported, no button is added and no activity result listener is
        // installed.
        if (!AppUtils.isCardScanSupported()) {
            return;
        }

        SdkCore.listener.isSessionActive();

        // The button is a field built here rather than taken from the screen definition: bold,
        // with the camera icon on the left and a localized title.
        Field2 scanCardField = new Field2();
        scanCardField.params.add("TDFieldOptionBold");
        scanCardField.params.add("TDFieldOptionIconLeft");
        scanCardField.name = "scanCardButton";
        scanCardField.title = SdkCore.listener.getLocalizedString("Scan card");
        scanCardField.image = "icn-camera";
        scanCardField.clickActionListener = new ClickActionListener() {
            @Override
            public void onClick(Field2 field) {

                if (SdkCore.listener != null) {
                    SdkCore.listener.trackEvent("Scan Credit Card", screen.name, "");
                }

                // With the camera permission already granted, startCardScan runs at once.
                // Otherwise the listener below is installed before the request, so the answer for
                // code 23456 reaches it.
                if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    startCardScan();
                } else {

                    activity.setPermissionResultListener(new app.ui.PermissionResultListener() {
                        @Override
                        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

                            // The pending flag is cleared for every answer. It is set again, just
                            // before startCardScan, only when the camera permission was granted,
                            // so a denial leaves the screen as it was.
                            activity.externalActionPending = false;
                            if (requestCode == 23456) {
                                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                                    activity.externalActionPending = true;
                                    activity.skipTransition = true;
                                    startCardScan();
                                }
                            }
                        }
                    });
                    activity.externalActionPending = true;
                    activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 23456);
                }
            }
        };

        FieldView view = new FieldView(activity, scanCardField);
        // Colour, icon margin and font are applied only when the field view produced an image. The
        // label's container and its children are hidden from accessibility services.
        if (view.getImage() != null) {
            view.getImage().setColorFilter(0xFF0060FC);
            LinearLayout.LayoutParams iparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            iparams.rightMargin = DimensionUtils.dpToPx(8);
            view.getImage().setBaselineAlignBottom(true);
            view.getImage().setLayoutParams(iparams);
            view.labelView.setTextColor(0xFF0060FC);
            view.labelView.setTypeface(SdkCore.fontMedium);
            ((View) view.labelView.getParent()).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
        // The button is attached under the card number view; with no such view it is built but
        // never shown.
        if (cardNumberField != null) {
            LinearLayout.LayoutParams vparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            vparams.topMargin = DimensionUtils.dpToPx(16);
            view.setLayoutParams(vparams);
            cardNumberField.addView(view);
        }

        // pass the card scan result on to the listener
        activity.setActivityResultListener(new ActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent intent) {
                // Activity state is restored for every result. Only request 67890 is forwarded to
                // parseIntent, and only when a listener and a card number view are present.
                AppUtils.restoreActivityState(activity);
                if (requestCode == 67890) if (SdkCore.listener != null) {
                    if (cardNumberField != null) {
                        SdkCore.listener.parseIntent(intent);
                    }
                }
            }
        });

    }

    // No card-scanner library is part of this build, so there is no scanner activity to start for
    // request 67890; the user is told that scanning is unavailable. No result will come back, so
    // the pending external action is cleared here as the result listener would have done.
    private void startCardScan() {
        AppUtils.restoreActivityState(activity);
        showError(SdkCore.listener.getLocalizedString("Card scanning is not available"));
    }

    @Override
    public void bindFields(Screen screen) {
        // The base class fills fieldViews first. Each lookup below tries the "billing." or
        // "addresses.2." name and falls back to the "cc_info." name.
        super.bindFields(screen);

            if ((firstNameField = (FormFieldView)fieldViews.get("billing.first_name")) == null) {
                firstNameField = (FormFieldView)fieldViews.get("cc_info.first_nm");
            }

            if ((lastNameField = (FormFieldView)fieldViews.get("billing.last_name")) == null)
                lastNameField = (FormFieldView)fieldViews.get("cc_info.last_nm");

            if ((cardNumberField = (FormFieldView)fieldViews.get("billing.card_number")) == null)
                cardNumberField = (FormFieldView)fieldViews.get("cc_info.masked_card_number");

            if ((expMonthField = (FormFieldView)fieldViews.get("billing.exp_month")) == null)
                expMonthField = (FormFieldView)fieldViews.get("exp_month");

            if ((expYearField = (FormFieldView)fieldViews.get("billing.exp_year")) == null)
                expYearField = (FormFieldView)fieldViews.get("exp_year");

            if ((address1Field = (FormFieldView)fieldViews.get("addresses.2.address_line_1")) == null)
                address1Field = (FormFieldView)fieldViews.get("cc_info.address1");

            if ((address2Field = (FormFieldView)fieldViews.get("addresses.2.address_line_2")) == null)
                address2Field = (FormFieldView)fieldViews.get("cc_info.address2");

            if ((cityField = (FormFieldView)fieldViews.get("addresses.2.city")) == null)
                cityField = (FormFieldView)fieldViews.get("cc_info.city");

            if ((stateField = (FormFieldView)fieldViews.get("addresses.2.state")) == null)
                stateField = (FormFieldView)fieldViews.get("cc_info.state");

            if ((zipField = (FormFieldView)fieldViews.get("addresses.2.postal")) == null)
                zipField = (FormFieldView)fieldViews.get("cc_info.zip");

        // Runs after the lookups because the scan button is attached to cardNumberField.
        setupScanCardButton();

    }

    @Override
    public void onScreenSet(Screen screen) {


        // Values are written into the field definitions before the screen reaches the base class;
        // text fields are filled only when their text is empty.
        for (Field2 field : screen.fields) {


            if (field.name.equals("billing.first_name") || field.name.equals("cc_info.first_nm")) {
                if (field.text.isEmpty()) {
                    Object firstNameObj = request.params.get("first_name");
                    if (firstNameObj != null)
                        field.text = firstNameObj.toString();
                }

            }

            if (field.name.equals("billing.last_name") || field.name.equals("cc_info.last_nm")) {
                if (field.text.isEmpty()) {
                    // Last name is read from "last_nm" here, while fillPrefilledFields reads
                    // "last_name"; first name uses "first_name" in both.
                    Object lastNameObj = request.params.get("last_nm");
                    if (lastNameObj != null)
                        field.text = lastNameObj.toString();
                }
            }

            if (field.name.equals("addresses.2.address_line_1") || field.name.equals("cc_info.address1")) {
                if (field.text.isEmpty()) {
                    Object address1 = request.params.get("addresses.0.address_line_1");
                    if (address1 != null)
                        field.text = address1.toString();
                }
            }

            if (field.name.equals("addresses.2.address_line_2") || field.name.equals("cc_info.address2")) {
                if (field.text.isEmpty()) {
                    Object address2 = request.params.get("addresses.0.address_line_2");
                    if (address2 != null)
                        field.text = address2.toString();
                }
            }

            if (field.name.equals("addresses.2.city") || field.name.equals("cc_info.city")) {
                if (field.text.isEmpty()) {
                    Object city = request.params.get("addresses.0.city");
                    if (city != null)
                        field.text = city.toString();
                }
            }

            if (field.name.equals("addresses.2.state") || field.name.equals("cc_info.state")) {

                // The state is chosen by marking every option whose value equals the parameter's
                // string as selected. No option is deselected, and this runs even when the field
                // already has text.
                Object state = request.params.get("addresses.0.state");
                if (state != null) {
                    for (FieldOption option : field.options) {
                        if (option.value.equals(state.toString())) {
                            option.selected = true;
                        }

                    }
                }

            }

            // The postal value is copied as is here; the ZIP+4 dash is added only by
            // fillPrefilledFields.
            if ((field.name.equals("addresses.2.postal") || field.name.equals("cc_info.zip")) && field.text.isEmpty()) {
                Object zip = request.params.get("addresses.0.postal");
                if (zip != null)
                    field.text = zip.toString();
            }

        }

        // The base class receives the filled definitions before bindFields looks up the views and
        // adds the scan button.
        super.onScreenSet(screen);
        bindFields(screen);

    }

}
