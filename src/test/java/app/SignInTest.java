package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import app.screens.TopCardScreen;
import backend.BackendServer;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.views.FormFieldView;
import login.LoginScreen;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sign-in: the member's username and password go to the server, and its answer signs them in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private final AppHarness app = new AppHarness();

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void signInSendsCredentialsAndOpensHome() throws Exception {
        app.launch();
        app.waitForScreen(LoginScreen.class);
        ((FormFieldView) app.screen().fieldViews.get("username")).setText("alex.sample");
        ((FormFieldView) app.screen().fieldViews.get("password")).setText("secret-1");

        app.screen().fieldViews.get("nextButton").performClick();
        app.waitForScreen(TopCardScreen.class);

        BackendServer.RecordedRequest login = app.request("POST", "/screens/authentication/login");
        assertNotNull("no sign-in request", login);
        JSONObject sent = new JSONObject(login.body);
        assertEquals("alex.sample", sent.getString("username"));
        assertEquals("secret-1", sent.getString("password"));
        assertNotNull("no session after sign-in", SdkCore.session);
        assertEquals("1001", SdkCore.session.getMemberID());
        assertFalse("the password travels on with the home screen's requests",
                app.screen().request.params.containsKey("password"));
    }
}
