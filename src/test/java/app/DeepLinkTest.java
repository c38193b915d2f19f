/*
 * Launches the app with a view intent carrying a deep link and signs in through the login fields.
 * It then checks that the linked screen opens over the home and that the saved link parameters are
 * gone afterwards.
 */
package app;

import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;

import app.screens.SettingsScreen;
import app.screens.TopCardScreen;
import com.gardafen.members.AppMainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.views.FormFieldView;
import login.LoginScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Deep links: a link that opens the app is kept until the member has signed in, then followed. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    private final AppHarness app = new AppHarness();

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void savedLinkOpensItsScreenAfterSignIn() {
        // Set before launch so the activity starts from this link; setClass aims the intent at the
        // main activity.
        app.intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://members.example/open?action_type=screen&mobile_url=SettingsLanding"))
                .setClass(RuntimeEnvironment.getApplication(), AppMainActivity.class);
        app.launch();
        // The link does not skip sign-in: the login screen comes first.
        app.waitForScreen(LoginScreen.class);
        ((FormFieldView) app.screen().fieldViews.get("username")).setText("alex.sample");
        ((FormFieldView) app.screen().fieldViews.get("password")).setText("secret-1");
        app.screen().fieldViews.get("nextButton").performClick();

        // The linked screen opens over the home.
        app.waitForScreen(SettingsScreen.class);
        // Going back from the linked screen lands on the home card screen.
        Member.tap(app.activity.navigator.backButton);
        app.waitForScreen(TopCardScreen.class);
        assertNull("the link is followed once", SdkCore.getStringPref("pref_deep_link_params", null));
    }
}
