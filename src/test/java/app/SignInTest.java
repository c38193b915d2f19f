/*
 * Exercises the login screen against the stub backend. The success case types credentials, clicks
 * Next, and on the home card screen inspects the recorded login request, the SDK session and
 * member id, the home screen's request parameters, and a single push token registration. The
 * refusal case stubs a 401 with an error message and expects that message in a dialog while the
 * login screen stays.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.screens.TopCardScreen;
import backend.BackendServer;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.views.FormFieldView;
import com.google.firebase.messaging.FirebaseMessaging;
import login.LoginScreen;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Sign-in: the member's username and password go to the server, and its answer signs them in or is shown. */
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

        // The recorded body is the JSON the app posted; null means no request reached that path.
        BackendServer.RecordedRequest login = app.request("POST", "/screens/authentication/login");
        assertNotNull("no sign-in request", login);
        JSONObject sent = new JSONObject(login.body);
        assertEquals("alex.sample", sent.getString("username"));
        assertEquals("secret-1", sent.getString("password"));
        assertNotNull("no session after sign-in", SdkCore.session);
        assertEquals("1001", SdkCore.session.getMemberID());
        assertFalse("the password travels on with the home screen's requests",
                app.screen().request.params.containsKey("password"));
        // The signed-in member's device is registered for push messages, once.
        app.waitFor("the token registration", () -> app.requested("POST", "/push/register"));
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(),
                new JSONObject(app.request("POST", "/push/register").body).getString("FirebaseToken"));
        // A fixed half-second pause gives any second registration time to arrive before the count
        // is taken.
        Thread.sleep(500);
        // Counts all recorded requests by exact path; 1 means the token was registered only once.
        assertEquals(1, app.backend.requests().stream().filter(r -> r.path.equals("/push/register")).count());
    }

    @Test
    public void signInTheServerRefusesShowsItsMessage() {
        // A 401 status with an error body, whose exact text the dialog must then contain.
        app.backend.serve("POST", "/screens/authentication/login", 401, "{\"error\": \"Your username or password is incorrect.\"}");
        app.launch();
        app.waitForScreen(LoginScreen.class);
        ((FormFieldView) app.screen().fieldViews.get("username")).setText("alex.sample");
        ((FormFieldView) app.screen().fieldViews.get("password")).setText("wrong-1");
        app.screen().fieldViews.get("nextButton").performClick();

        // Waits until the latest dialog is showing and contains the server's message word for
        // word.
        app.waitFor("the refusal shown", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && Member.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Your username or password is incorrect."));
        assertEquals(401, app.request("POST", "/screens/authentication/login").status);
        // A refused sign-in leaves the member on the login screen.
        assertTrue(app.screen() instanceof LoginScreen);
    }
}
