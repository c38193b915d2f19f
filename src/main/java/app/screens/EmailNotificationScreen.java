/*
 * Builds the server request for an email notification form and routes replies. buildRequest starts
 * from the base request and fills an email param from whichever of two notification fields the
 * screen has. onResponse hands message-room replies to an open MessageRoomScreen and pops this
 * screen.
 */
package app.screens;

import android.view.View;

import com.gardafen.members.sdk.views.FormFieldView;

import app.chat.BaseScreen;
import app.format2.CollectionFinder;
import app.network.ServerRequest;
import app.network.ServerResponse;

public final class EmailNotificationScreen extends BaseScreen {

    @Override
    public void onResponse(ServerResponse response) {
        // Message-room replies are handled here instead of by the base handler. The screen is
        // popped even when no MessageRoomScreen is found on the stack.
        if (MessageRoomScreen.isFromMessageRoom(response.json)) {
            MessageRoomScreen messageRoomScreen = CollectionFinder.findInstance(navigator.screenStack, MessageRoomScreen.class);
            if (messageRoomScreen != null) {
                messageRoomScreen.onDatesRequested(response.json);
            }
            navigator.popScreen();
        }
        else {
            super.onResponse(response);
        }
    }

    @Override
    public ServerRequest buildRequest() {
        ServerRequest payload = super.buildRequest();

        // Four branches cover which of the primary and the first-additional-participant
        // notification fields exist. email_notification is forced to "0" only when the primary
        // field is missing, and email is set only when the matching view is a FormFieldView.
        if (!fieldViews.containsKey("email_notification") && !fieldViews.containsKey("additional_participants.0.email_notification"))
        {
            payload.params.put("email_notification", "0");
        }
        else if (!fieldViews.containsKey("email_notification") && fieldViews.containsKey("additional_participants.0.email_notification"))
        {
            payload.params.put("email_notification", "0");
            View view = fieldViews.get("additional_participants.0.email_notification");
            if (view != null && view instanceof FormFieldView)
            {
                payload.params.put("email", ((FormFieldView) view).getText());
            }
        }
        else if (fieldViews.containsKey("email_notification") && !fieldViews.containsKey("additional_participants.0.email_notification"))
        {
            View view = fieldViews.get("email_notification");
            if (view != null && view instanceof FormFieldView)
            {
                payload.params.put("email", ((FormFieldView) view).getText());
            }
        }
        else {
            // Both fields present: send both addresses joined by " & "
            View view = fieldViews.get("email_notification");
            View view1 = fieldViews.get("additional_participants.0.email_notification");
            if (view != null && view instanceof FormFieldView && view1 != null && view1 instanceof FormFieldView)
            {
                String s = "";
                s += ((FormFieldView) view).getText();
                s += " & ";
                s += ((FormFieldView) view1).getText();
                payload.params.put("email", s);
            }
        }

        return payload;
    }

}
