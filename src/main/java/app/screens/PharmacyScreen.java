/*
 * Adds two steps after the normal validation of a manual pharmacy form. The entered state must
 * equal the visit's "state" request param. The entered name, phone and address are then joined by
 * buildPharmacyText into the "pharmacy_view" param that goes out with the request.
 */
package app.screens;

import android.text.TextUtils;
import android.view.View;

import app.chat.BaseScreen;
import app.network.ServerResponse;
import app.ui.JsonCallback;
import app.ui.PharmacyTextKt;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.views.FormFieldView;

/**
 * Validates the manually entered pharmacy against the state of the visit and
 * stores a formatted pharmacy description in the "pharmacy_view" request param.
 */
public final class PharmacyScreen extends BaseScreen
{
    @Override
    public boolean validateField(Field2 field)
    {
        // Only a form that passes the base validation is checked further or gets its pharmacy_view
        // param.
        boolean retVal = super.validateField(field);
        if (!retVal)
            return retVal;

        String value, params, name, phone, address1, city, state, postal;
        value = params = name = phone = address1 = city = state = postal = "";

        View v = fieldViews.get("manual_pharmacy.address.state_province");
        if (v instanceof FormFieldView)
        {
            state = ((FormFieldView) v).getFieldValue();
            Object visitState = request.params.get("state");
            // There is no check when the request has no state; TextUtils.equals also treats two
            // nulls as equal.
            if (visitState != null && !TextUtils.equals(state, visitState.toString()))
            {
                value = SdkCore.listener.getLocalizedString("The pharmacy you select must be in the same state as your visit.");
                // When the voice assistant is active, the message is wrapped as the first of one
                // through the localized format.
                if (SdkCore.isVoiceAssistantActive())
                    value = SdkCore.listener.getLocalizedString("1 of 1: %s", value);
                showError(value);
                return false;
            }
        }

        // Each part stays an empty string when its view is absent or is not a FormFieldView.
        v = fieldViews.get("manual_pharmacy.pharmacy_nm");
        if (v instanceof FormFieldView)
            name = ((FormFieldView) v).getText();

        v = fieldViews.get("manual_pharmacy.phone.phone_number");
        if (v instanceof FormFieldView)
            phone = ((FormFieldView) v).getText();

        v = fieldViews.get("manual_pharmacy.address.address_line1");
        if (v instanceof FormFieldView)
            address1 = ((FormFieldView) v).getText();

        v = fieldViews.get("manual_pharmacy.address.city");
        if (v instanceof FormFieldView)
            city = ((FormFieldView) v).getText();

        // The state is read again with getText, the displayed text, whereas the check above used
        // getFieldValue.
        v = fieldViews.get("manual_pharmacy.address.state_province");
        if (v instanceof FormFieldView)
            state = ((FormFieldView) v).getText();

        v = fieldViews.get("manual_pharmacy.address.postal");
        if (v instanceof FormFieldView)
            postal = ((FormFieldView) v).getText();

        // null fills the second address line, which this form does not collect.
        params = PharmacyTextKt.buildPharmacyText(name, address1, null, city, state, postal, phone);
        request.params.put("pharmacy_view", params);
        return retVal;
    }

    @Override
    public void onResponse(ServerResponse response)
    {
        super.onResponse(response);
        // The saved pharmacy goes to the list that opened the add flow.
        if (screen.delegate instanceof JsonCallback)
            ((JsonCallback) screen.delegate).onResult(response.json);
    }
}
