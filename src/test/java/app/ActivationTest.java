/*
 * Tests the activation flow for a new member on Robolectric, from the login screen through the
 * activation code, account and employer steps to the all-set screen. openAccountStep covers the
 * shared first steps. The main test then checks the registration body sent to the backend and that
 * the push token is registered exactly once. The other tests check that empty fields are refused
 * with a dialog, that the member stays on the current screen, and that nothing reaches the
 * registration endpoints. Some waits run the main looper for a fixed time, so delayed UI changes
 * and repeated calls would have had time to appear.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.chat.SplashScreen;
import app.screens.SignUpScreen;
import com.gardafen.members.sdk.views.FormFieldView;
import com.google.firebase.messaging.FirebaseMessaging;
import login.ActivationScreen;
import login.EmployerSearchController;
import login.LoginScreen;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Activation: the code, the account and the employer a new member gives reach the server, and the device is registered. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    private final AppHarness app = new AppHarness();

    @After
    public void stop() {
        app.stop();
    }

    /** From the launcher: "I have an activation code", the code, Continue. */
    private SignUpScreen openAccountStep() {
        // Launches the app fresh, so every caller starts from the login screen with a new
        // activity.
        app.launch();
        app.waitForScreen(LoginScreen.class);
        Member.tap(Member.field(app.screen(), "activateButton"));
        // Compares the exact class rather than isInstance, so only the activation screen itself
        // counts.
        app.waitFor("the activation code screen", () -> app.screen().getClass() == ActivationScreen.class);
        ((FormFieldView) app.screen().fieldViews.get("activation_code")).setText("GF-4821");
        Member.tap(Member.field(app.screen(), "continueButton"));
        app.waitForScreen(SignUpScreen.class);
        return (SignUpScreen) app.screen();
    }

    @Test
    public void activationSendsWhatWasGatheredReachesAllSetAndRegistersTheDevice() throws Exception {
        // Served before the search so the employer step finds exactly one match carrying employer
        // id "77".
        app.backend.serve("GET", "/registrations_search", "{\"registrations\": [{\"name\": \"Acme Corp\", \"employer_id\": \"77\"}]}");
        SignUpScreen account = openAccountStep();
        ((FormFieldView) account.fieldViews.get("username")).setText("sam.newman");
        ((FormFieldView) account.fieldViews.get("password")).setText("secret-9");
        Member.tap(Member.field(account, "signUpButton"));

        app.waitForScreen(EmployerSearchController.class);
        EmployerSearchController employer = (EmployerSearchController) app.screen();
        ((FormFieldView) employer.fieldViews.get("employer")).setText("Acme");
        app.waitFor("a match", () -> app.visibleTexts().contains("Acme Corp"));
        // The typed text reaches the server as the "term" query parameter.
        assertEquals("term=Acme", app.request("GET", "/registrations_search").query);
        Member.tapText(app.activity.getWindow().getDecorView(), "Acme Corp");
        // After a match is picked, the step's fields need about 300 ms to come back before the
        // next button can be tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the fields come back
        Member.tap(Member.field(employer, "nextButton"));

        app.waitForScreen(SplashScreen.class);
        // Reaching the splash screen means the registration was posted; its body must carry the
        // code, the account fields and the picked employer's id.
        JSONObject sent = new JSONObject(app.request("POST", "/registrations").body);
        assertEquals("GF-4821", sent.getString("activation_code"));
        assertEquals("sam.newman", sent.getString("username"));
        assertEquals("secret-9", sent.getString("password"));
        assertEquals("77", sent.getString("employer_id"));
        app.waitFor("AllSet", () -> app.visibleTexts().contains("Your account is ready."));
        // All set, the new member's device is registered for push messages with its token.
        app.waitFor("the token registration", () -> app.requested("POST", "/push/register"));
        // The registered token must match what FirebaseMessaging returns on this device.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(),
                new JSONObject(app.request("POST", "/push/register").body).getString("FirebaseToken"));
        // Two seconds of looper time and a half-second real sleep give any repeated registration,
        // on the main thread or on background threads, time to appear before the count is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(500);
        // Exactly one /push/register request: the device is registered once, not once per screen
        // or callback.
        assertEquals(1, app.backend.requests().stream().filter(r -> r.path.equals("/push/register")).count());
    }

    @Test
    public void continueShowsOnceAnEmployerIsPicked() {
        app.backend.serve("GET", "/registrations_search", "{\"registrations\": [{\"name\": \"Acme Corp\", \"employer_id\": \"77\"}]}");
        SignUpScreen account = openAccountStep();
        ((FormFieldView) account.fieldViews.get("username")).setText("sam.newman");
        ((FormFieldView) account.fieldViews.get("password")).setText("secret-9");
        Member.tap(Member.field(account, "signUpButton"));
        app.waitForScreen(EmployerSearchController.class);
        EmployerSearchController employer = (EmployerSearchController) app.screen();
        ((FormFieldView) employer.fieldViews.get("employer")).setText("Acme");
        app.waitFor("a match", () -> app.visibleTexts().contains("Acme Corp"));
        Member.tapText(app.activity.getWindow().getDecorView(), "Acme Corp");
        // The list closes and Continue shows again under the employer, and stays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // isShown needs the button and all its ancestors to be visible, so a hidden parent also
        // fails here.
        assertTrue("Continue is hidden", Member.field(employer, "nextButton").isShown());
    }

    @Test
    public void emptyActivationCodeIsRefused() {
        app.launch();
        app.waitForScreen(LoginScreen.class);
        Member.tap(Member.field(app.screen(), "activateButton"));
        app.waitFor("the activation code screen", () -> app.screen().getClass() == ActivationScreen.class);
        // Continue is tapped with the code field left empty.
        Member.tap(Member.field(app.screen(), "continueButton"));

        app.waitFor("the refusal", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Member.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains("Activation code"));
        // Half a second more of looper time makes sure no delayed navigation follows the refusal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(ActivationScreen.class, app.screen().getClass());
    }

    @Test
    public void emptyUsernameAndPasswordAreRefused() {
        SignUpScreen account = openAccountStep();
        Member.tap(Member.field(account, "signUpButton"));

        app.waitFor("the refusal", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        String shown = String.join("\n", Member.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        // Both missing fields are listed in one dialog under the common heading.
        assertTrue(shown, shown.startsWith("Please check the following fields:"));
        assertTrue(shown, shown.contains("Username") && shown.contains("Password"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(account, app.screen());
        // The startsWith check covers both /registrations and /registrations_search, so not even
        // the employer search may be called.
        assertFalse(app.backend.requests().stream().anyMatch(r -> r.path.startsWith("/registrations")));
    }
}
