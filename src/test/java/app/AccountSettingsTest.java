/*
 * Tests the account settings screen end to end on Robolectric. Each test gets its own AppHarness
 * with its own backend server, signs in, opens settings through openSettings, and then drives the
 * server selection or password screens by setting form fields and clicking buttons. Results are
 * checked in four places: the stored "pref_server" preference, ApiClient.baseUrl, the requests the
 * backend recorded, and the texts of the screen or the latest dialog. The harness backend, and the
 * second server when one was started, are stopped after every test.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.network.ApiClient;
import app.screens.PasswordScreen;
import app.screens.ServerSelectionScreen;
import app.screens.SettingsScreen;
import backend.BackendServer;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.views.FormFieldView;

import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Account settings: the version shown, switching the server, changing the password. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = DeviceAbsSpinner.class)
public class AccountSettingsTest {
    /**
     * A field initializer, so JUnit's fresh instance per test gives each test its own backend and
     * a server preference that points at it.
     */
    private final AppHarness app = new AppHarness();
    /**
     * Only switchingServerPointsTheAppAtIt starts this second server, so it stays null in the
     * other tests.
     */
    private BackendServer other;

    @After
    public void stop() {
        app.stop();
        // The null check keeps stop() from failing in tests that never started the second server.
        if (other != null) other.stop();
    }

    /**
     * The settings screen is reached from the signed-in home screen's settings button; the cast is
     * safe once waitForScreen has returned.
     */
    private SettingsScreen openSettings() {
        Member.signIn(app);
        Member.field(app.screen(), "settingsButton").performClick();
        app.waitForScreen(SettingsScreen.class);
        return (SettingsScreen) app.screen();
    }

    @Test
    public void switchingServerPointsTheAppAtIt() {
        other = BackendServer.start(Paths.get("stubs/backend/data"));
        Member.field(openSettings(), "serverButton").performClick();
        // Server selection opens as a modal screen, not as the navigator's current screen, so the
        // wait and the cast read modalScreen.
        app.waitFor("server selection", () -> app.activity.navigator.modalScreen instanceof ServerSelectionScreen);
        ServerSelectionScreen selection = (ServerSelectionScreen) app.activity.navigator.modalScreen;

        ((FormFieldView) selection.fieldViews.get("environment")).setFieldValue("Other");
        ((FormFieldView) selection.fieldViews.get("other_server")).setText(other.url());
        // Both the stored preference and the live client base URL are checked right after the
        // click, so the switch updates both without waiting on the looper.
        selection.fieldViews.get("switchButton").performClick();

        assertEquals(other.url(), SdkCore.getStringPref("pref_server", null));
        assertEquals(other.url(), ApiClient.baseUrl);
        // "The application will start over": its OK starts the app again, against the new server.
        app.waitFor("start-over alert", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Member.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK");
        // The harness had pointed the app at its own backend, so any request reaching the second
        // server must come after the restart.
        app.waitFor("settings asked of the new server", () -> !other.requests().isEmpty());
        // The first request the restarted app sends to the new server is for its settings.
        assertEquals("/settings", other.requests().get(0).path);
    }

    @Test
    public void emptyServerAddressIsRefused() {
        // Choosing "Other" and leaving the server address empty should make the switch button
        // refuse.
        Member.field(openSettings(), "serverButton").performClick();
        app.waitFor("server selection", () -> app.activity.navigator.modalScreen instanceof ServerSelectionScreen);
        ServerSelectionScreen selection = (ServerSelectionScreen) app.activity.navigator.modalScreen;
        ((FormFieldView) selection.fieldViews.get("environment")).setFieldValue("Other");
        selection.fieldViews.get("switchButton").performClick();

        app.waitFor("the refusal", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Member.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Please check the following fields:\nServer address"));
        // After the refusal the preference still holds the harness backend's URL, and the modal is
        // still the same selection screen instance.
        assertEquals(app.backend.url(), SdkCore.getStringPref("pref_server", null));
        assertEquals(selection, app.activity.navigator.modalScreen);
    }

    @Test
    public void passwordChangeIsSentAndReturnsToSettings() throws Exception {
        // Serving an empty JSON object makes the update succeed; without it the server answers
        // 404, as in the next test.
        app.backend.serve("POST", "/screens/account/security/update", "{}");
        SettingsScreen settings = openSettings();
        // Passing visibleTexts() as the message puts what the screen showed into the failure
        // report.
        assertTrue(app.visibleTexts().toString(), shows("Version 1.0 (1) - "));
        Member.field(settings, "securityButton").performClick();
        app.waitForScreen(PasswordScreen.class);
        ((FormFieldView) app.screen().fieldViews.get("old_password")).setText("secret-1");
        ((FormFieldView) app.screen().fieldViews.get("password")).setText("secret-2");
        ((FormFieldView) app.screen().fieldViews.get("password_confirmation")).setText("secret-2");
        app.screen().fieldViews.get("passwordButton").performClick();

        app.waitFor("password sent", () -> app.requested("POST", "/screens/account/security/update"));
        // The body is read only after the wait has seen the POST recorded, so request() does not
        // return null here.
        JSONObject sent = new JSONObject(app.request("POST", "/screens/account/security/update").body);
        assertEquals("secret-1", sent.getString("old_password"));
        assertEquals("secret-2", sent.getString("password"));
        assertEquals("secret-2", sent.getString("password_confirmation"));
        // Success pops the password screen and returns to the very settings instance opened
        // before.
        app.waitFor("back on settings", () -> app.screen() == settings);
    }

    @Test
    public void refusedPasswordChangeShowsTheServersError() {
        // No answer is served: the server says 404 with its error message.
        SettingsScreen settings = openSettings();
        Member.field(settings, "securityButton").performClick();
        app.waitForScreen(PasswordScreen.class);
        PasswordScreen password = (PasswordScreen) app.screen();
        ((FormFieldView) password.fieldViews.get("old_password")).setText("secret-1");
        ((FormFieldView) password.fieldViews.get("password")).setText("secret-2");
        ((FormFieldView) password.fieldViews.get("password_confirmation")).setText("secret-2");
        password.fieldViews.get("passwordButton").performClick();

        String message = "no document for POST /screens/account/security/update";
        // The error text may show either in the activity or in a dialog, so the wait goes through
        // shows.
        app.waitFor("the error shown", () -> shows(message));
        // A refused change keeps the password screen current so the member can retry.
        assertEquals(password, app.screen());
    }

    /**
     * First looks in the activity's visible texts, then in the latest dialog, but only while that
     * dialog is showing; a substring match is enough in both places.
     */
    private boolean shows(String text) {
        if (app.visibleTexts().stream().anyMatch(t -> t.contains(text))) return true;
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && Member.texts(dialog.getWindow().getDecorView()).stream().anyMatch(t -> t.contains(text));
    }
}
