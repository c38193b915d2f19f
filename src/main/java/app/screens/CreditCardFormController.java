/*
 * Shows a payment summary form filled from the current request's parameters. On screen set, it
 * reads a hidden "cost" field, masks the card number or shows "Paypal", and localizes the category
 * and method values. It also blanks the card field's title when the cost is not positive.
 * Responses that come from the message room are handed to a MessageRoomScreen on the navigator
 * stack instead of the base handler. The outgoing request drops request_date in OND mode and drops
 * a "Next Available" provider_id.
 */
package app.screens;

import app.chat.BaseScreen;
import app.format2.CollectionFinder;
import app.network.ServerRequest;
import app.network.ServerResponse;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;

public final class CreditCardFormController extends BaseScreen {
    @Override
    public void onResponse(ServerResponse response) {

        // For a message-room response, the dates go to the MessageRoomScreen that CollectionFinder
        // finds on the stack. The modal is dismissed even when no such screen is found.
        if (MessageRoomScreen.isFromMessageRoom(response.json)) {
            MessageRoomScreen optionsScreen = CollectionFinder.findInstance(
                    this.activity.navigator.screenStack, MessageRoomScreen.class);

            if (optionsScreen != null) {
                optionsScreen.onDatesRequested(response.json);
            }

            this.activity.navigator.dismissModal();
        } else {
            super.onResponse(response);
        }
    }

    @Override
    public void onScreenSet(Screen screen) {
        // Stays 0 when the hidden field is missing, empty or not a number. A value of 0 later
        // blanks the masked card field's title.
        float consultCost = 0.0f;

        Field2 costHiddenField = Field2.getFieldByName(
                screen.hiddenFields, "cost");

        if (costHiddenField != null && !costHiddenField.text.isEmpty()) {
            try {
                consultCost = Float.parseFloat(costHiddenField.text);
            } catch (Exception ex) {
            }
        }

        for (Field2 field : screen.fields) {
            // A field left as tmp_card_number by an earlier pass is mapped back, so the parameter
            // lookup below uses the real key.
            if (field.name.equals("tmp_card_number"))
                field.name = "cc_info.masked_card_number";

            Object value = this.request.params.get(field.name);

            if (field.name.contains("masked_card_number")) {
                // A non-empty paypal_token takes precedence over any card value.
                if (this.request.params.containsKey("paypal_token") &&
                        !this.request.params.get("paypal_token").toString().isEmpty()) {
                    value = "Paypal";
                } else if (value != null && !value.toString().contains("XX") &&
                        value.toString().length() > 4) {
                    int length = value.toString().length();
                    value = "XXXX" +
                            value.toString().substring(length - 4, length);
                    field.name = "tmp_card_number";
                }

                if (consultCost <= 0.0f)
                    field.title = "";
            }

            if (value != null && (field.name.equals("health_category") || field.name.equals("communication_method"))) {
                value = SdkCore.listener.getLocalizedString((String) value);
            }

            // Non-String values, including null, leave the field's existing text unchanged.
            if (value instanceof String)
                field.text = (String) value;
        }

        super.onScreenSet(screen);
    }

    @Override
    public ServerRequest buildRequest() {
        ServerRequest sr = super.buildRequest();

        if (sr.params.containsKey("request_date") && this.isOndMode())
            sr.params.remove("request_date");

        if (sr.params.containsKey("provider_id") && sr.params.get("provider_id").toString().equals("Next Available")) {
            sr.params.remove("provider_id");
        }

        return sr;
    }

    /**
     * True only when the request's "mode" parameter equals "OND".
     */
    public Boolean isOndMode() {
        return this.request.params.containsKey("mode") &&
            this.request.params.get("mode").equals("OND");
    }
}
