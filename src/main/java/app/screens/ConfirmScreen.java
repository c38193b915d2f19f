/*
 * Passes each server response's JSON to the screen delegate when it is a JsonCallback, then pops
 * this screen off the navigator.
 */
package app.screens;

import app.chat.BaseScreen;
import app.network.ServerResponse;
import app.ui.JsonCallback;

public final class ConfirmScreen extends BaseScreen {

    @Override
    public void onResponse(ServerResponse response) {
        super.onResponse(response);

        if (screen.delegate != null && screen.delegate instanceof JsonCallback) {
            ((JsonCallback) screen.delegate).onResult(response.json);
        }

        activity.navigator.popScreen();
    }
}
