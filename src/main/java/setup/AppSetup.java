package setup;

import android.app.Application;
import android.util.DisplayMetrics;

import com.activeandroid.ActiveAndroid;
import com.gardafen.members.sdk.RegistrationManager;
import com.gardafen.members.sdk.SdkCore;

/**
 * Application-wide setup run first in MainApplication.onCreate; the alternate_setup boolean
 * resource picks the alternate one for a build.
 */
public final class AppSetup {

    private AppSetup() {
    }

    /**
     * Opens the database behind the models, sets up the SDK (its screen registry, which the API
     * client reads when it is built) and records the display's density and text scale
     * (SdkCore.defaultFontSize is pixels per dp; fontSize over defaultFontSize is the text scale).
     */
    public static void initDefault(Application application) {
        ActiveAndroid.initialize(application);
        // Called only for the setup it performs. The instance it returns is not kept.
        RegistrationManager.getInstance(application);

        DisplayMetrics metrics = application.getResources().getDisplayMetrics();
        // scaledDensity is density times the user's font scale. For example, density 2.0 with font
        // scale 1.3 gives defaultFontSize 2.0 and fontSize 2.6, which is a text scale of 1.3.
        SdkCore.defaultFontSize = metrics.density;
        SdkCore.fontSize = metrics.scaledDensity;
    }

    /**
     * The default setup with the debug tools turned on (server switch labels, no root check).
     */
    public static void initAlternate(Application application) {
        initDefault(application);
        // Set only after the default setup, so everything initDefault does runs with debug mode as
        // it was before.
        SdkCore.debugMode = true;
    }
}
