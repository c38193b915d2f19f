package app.screens;

import app.chat.BaseScreen;
import app.network.ServerResponse;
import app.ui.JsonCallback;

public final class ConfirmScreen extends BaseScreen {

    @Override
    public void onActionResult(ServerResponse response) {
        super.onActionResult(response);

        if (config.delegate != null && config.delegate instanceof JsonCallback) {
            ((JsonCallback) config.delegate).onResult(response.json);
        }

        // The delegate is told first, then this screen is popped without waiting.
        host.screenManager.popScreen();
    }
}
