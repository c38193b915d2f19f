/*
 * Callback receiving a screen and an untyped map as its result.
 */
package app.ui;

import app.chat.BaseScreen;

import java.util.HashMap;

public interface ResultCallback {
    void onResult(BaseScreen baseScreen, HashMap map);
}
