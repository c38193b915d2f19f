package app.ui;

import android.content.pm.PackageInfo;
import android.view.ViewGroup;

import app.chat.BaseScreen;
import app.network.ApiClient;

import com.gardafen.members.sdk.views.TDTextView;

/**
 * Debug labels a screen puts at the top of its content in debug mode: the server address (which
 * the screen then keeps current), the app version and the screen's name, each as a TDTextView at
 * the given child position of the screen's container.
 */
public final class ViewCallbacks {

    private ViewCallbacks() {
    }

    /** The server's base URL. */
    public static void onChangeFinished(BaseScreen screen, int position) {
        addLabel(screen, position, ApiClient.baseUrl);
    }

    /** The app's version name and code. */
    public static void onChangeCancelled(BaseScreen screen, int position) {
        String version = "";
        try {
            // Any failure to read the package info leaves the version label empty instead of
            // stopping the screen.
            PackageInfo info = screen.activity.getPackageManager().getPackageInfo(screen.activity.getPackageName(), 0);
            version = info.versionName + " (" + info.versionCode + ")";
        } catch (Exception e) {
            // no package info: the label stays empty
        }
        addLabel(screen, position, version);
    }

    /** The name of the screen definition shown. */
    public static void onChangeStarted(BaseScreen screen, int position) {
        // A controller without a definition gets an empty label.
        addLabel(screen, position, screen.screen != null ? screen.screen.name : "");
    }

    private static void addLabel(BaseScreen screen, int position, String text) {
        ViewGroup container = screen.contentLayout;
        // No label is added while the screen has no content layout.
        if (container == null) {
            return;
        }
        TDTextView label = new TDTextView(screen.activity, null);
        label.setText(text);
        // addView throws for an index above the child count, so a position past the end appends
        // the label.
        container.addView(label, Math.min(position, container.getChildCount()));
    }
}
