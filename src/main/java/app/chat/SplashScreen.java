/*
 * Splash screen that handles every event it receives in three steps. It optionally registers the
 * device when a screen is pushed, drops the cached screen data, and schedules a re-render 1.5
 * seconds later. The delayed runnable is removed on stop and destroy so it cannot re-render a
 * screen that is gone.
 */
package app.chat;

import app.events.AppEvent;
import app.events.EventSource;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;

import java.util.HashMap;

import app.db.BoolIds;
import app.screens.CachedScreen;

public final class SplashScreen extends BaseScreen {

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Renders the screen again from its definition.
            setScreen(screen);
        }
    };

    @Override
    public void onEvent(AppEvent source, HashMap<EventSource, Object> data) {
        super.onEvent(source, data);

        // Register device once, when AllSet is pushed (a background download reaches it too)
        if (source == AppEvent.PUSH_SCREEN && MainActivity.instance.getResources().getBoolean(BoolIds.registerDevice)) {
            SdkCore.listener.registerDevice();
        }

        CachedScreen.cachedData = null;
        // Each event posts another delayed run; earlier pending runs are not removed here.
        activity.getHandler().postDelayed(refreshRunnable, 1500);
    }

    @Override
    public void onStop() {
        activity.getHandler().removeCallbacks(refreshRunnable);
    }

    @Override
    public void onDestroy() {
        activity.getHandler().removeCallbacks(refreshRunnable);
    }
}
