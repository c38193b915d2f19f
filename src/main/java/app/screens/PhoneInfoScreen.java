/*
 * Hands server results to a JsonCallback delegate and clears loading shortly after. Before a
 * request is sent, it rewrites the first phone number into separate area code and number
 * parameters.
 */
package app.screens;

import app.chat.BaseScreen;
import app.network.ServerRequest;
import app.network.ServerResponse;
import app.format2.InputFormatterKt;
import app.ui.JsonCallback;

public final class PhoneInfoScreen extends BaseScreen {

    @Override
    public void onResponse(ServerResponse response) {
        super.onResponse(response);

        if (screen.delegate != null && screen.delegate instanceof JsonCallback) {
            ((JsonCallback) screen.delegate).onResult(response.json);
        }

        activity.getMainView().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Loading ends 100 ms after the result, on the main view.
                activity.setLoading(false);
            }
        }, 100);
    }

    @Override
    public ServerRequest buildRequest() {
        // Splits the first three digits of the phone number off as the area code
        ServerRequest request = super.buildRequest();

        Object phoneObject = request.params.get("phone_faxes.0.phone_number");
        // Only a String value is rewritten; a missing key or another type leaves the request as
        // built.
        if (phoneObject != null && phoneObject instanceof String) {
            String phoneNumber = phoneObject.toString();
            phoneNumber = InputFormatterKt.stripNonDigits(phoneNumber);
            String areaCode = "";
            // Needs more than three digits: 5551234567 becomes area code 555 and number 1234567,
            // while 555 keeps all its digits as the number and sends an empty area code.
            if (phoneNumber.length() > 3) {
                areaCode = phoneNumber.substring(0, 3);
                phoneNumber = phoneNumber.substring(3);
            }
            request.params.put("phone_faxes.0.area_code", areaCode);
            request.params.put("phone_faxes.0.phone_number", phoneNumber);
        }
        return request;
    }
}
