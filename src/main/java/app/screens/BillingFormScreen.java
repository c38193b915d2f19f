/*
 * Binds the card and billing form's input views from the fields map by their server keys, then
 * handles the submit reply in one of two ways. A message-room payload is handed to every message
 * room screen on the navigator's stack, and the navigator then pops to the root. Any other reply
 * goes through the parent handler, and then the navigator reloads.
 */
package app.screens;

import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormFieldView;

import java.util.Stack;

import app.chat.BaseScreen;
import app.chat.CardFormScreen;
import app.network.ServerResponse;

public final class BillingFormScreen extends CardFormScreen {
    @Override
    public void bindFields(Screen screen) {
        firstNameField = (FormFieldView) fieldViews.get("first_nm");
        lastNameField = (FormFieldView) fieldViews.get("last_nm");
        cardNumberField = (FormFieldView) fieldViews.get("masked_card_number");
        expMonthField = (FormFieldView) fieldViews.get("exp_month");
        expYearField = (FormFieldView) fieldViews.get("exp_year");
        address1Field = (FormFieldView) fieldViews.get("address1");
        address2Field = (FormFieldView) fieldViews.get("address2");
        cityField = (FormFieldView) fieldViews.get("city");
        stateField = (FormFieldView) fieldViews.get("state");
        zipField = (FormFieldView) fieldViews.get("zip");

        setupScanCardButton();
    }

    @Override
    public void onResponse(ServerResponse resp) {
        if (MessageRoomScreen.isFromMessageRoom(resp.json)) {
            Stack<BaseScreen> screens = activity.navigator.screenStack;
            // Every message room screen in the stack gets the payload, not only the top one.
            for (int i = 0; i < screens.size(); i ++) {
                BaseScreen screen = screens.get(i);
                if (screen instanceof MessageRoomScreen) {
                    MessageRoomScreen trs = (MessageRoomScreen) screen;
                    trs.onRoomPayload(resp.json);
                }
            }

            activity.navigator.popToRoot();
        } else {
            super.onResponse(resp);
            activity.navigator.reload(true, false, null);
        }
    }
}
