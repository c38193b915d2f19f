/*
 * A screen that switches between the activation flow and the sign-in flow when it gets named
 * events. handleEvent maps two event names to loading a screen by name and pushing it onto the
 * navigator. All other names go to BaseScreen.
 */
package login;

import app.chat.BaseScreen;

import com.gardafen.members.sdk.data.Screen;

public class ActivationScreen extends BaseScreen {

    @Override
    public void onScreenSet(Screen screen) {
        super.onScreenSet(screen);
    }

    // region Events

    @Override
    public void handleEvent(String eventName) {
        switch (eventName) {

            case "toggleLoginActivate":
                toggleActivationScreen();
                break;

            case "didPressScanHealthIDCardButton":
                showScanHealthCard();
                break;

            default:
                super.handleEvent(eventName);
                break;
        }
    }

    // endregion

    // region Utilities

    private void showScanHealthCard() {
        BaseScreen scanHealthScreen = Screen.loadScreenByName(context, "ActivationScanHealthCard");
        // loadScreenByName can yield null, and then nothing is pushed.
        if (scanHealthScreen != null) navigator.pushScreen(scanHealthScreen, true);
    }

    private void toggleActivationScreen() {
        // Flips between the call-type activation screen and the sign-in screen. On any other
        // screen name the event does nothing.
        if (screen.name.equals("ActivationCallType")) {
            BaseScreen updateScreen = Screen.loadScreenByName(context, "AuthorizationLogin");
            navigator.pushScreen(updateScreen, true);
        } else if (screen.name.equals("AuthorizationLogin")) {
            BaseScreen updateScreen = Screen.loadScreenByName(context, "ActivationCallType");
            navigator.pushScreen(updateScreen, true);
        }
    }

    // endregion

}
