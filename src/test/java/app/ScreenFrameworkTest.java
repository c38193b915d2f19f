package app;

import static org.junit.Assert.assertEquals;

import app.screens.PasswordScreen;
import app.screens.SettingsScreen;
import backend.BackendServer;
import com.gardafen.members.sdk.views.FormFieldView;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screen framework: each opening its own definition, data handed on, the stack's root, field and action types. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = DeviceAbsSpinner.class)
public class ScreenFrameworkTest {
    private static final String SECURITY = "/screens/account/security/update";
    private final AppHarness app = new AppHarness();

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void formOpenedTwiceSendsTheSecondEntry() throws Exception {
        app.backend.serve("POST", SECURITY, "{}");
        Member.signIn(app);
        Member.tap(Member.field(app.screen(), "settingsButton"));
        app.waitForScreen(SettingsScreen.class);
        changePassword("secret-1", "secret-2");
        changePassword("secret-2", "secret-3");

        List<BackendServer.RecordedRequest> sent = app.backend.requests().stream()
                .filter(r -> r.path.equals(SECURITY)).collect(Collectors.toList());
        assertEquals(2, sent.size());
        JSONObject second = new JSONObject(sent.get(1).body);
        assertEquals("secret-2", second.getString("old_password"));
        assertEquals("secret-3", second.getString("password"));
    }

    private void changePassword(String from, String to) {
        SettingsScreen settings = (SettingsScreen) app.screen();
        int before = app.backend.requests().size();
        Member.tap(Member.field(settings, "securityButton"));
        app.waitForScreen(PasswordScreen.class);
        ((FormFieldView) app.screen().fieldViews.get("old_password")).setText(from);
        ((FormFieldView) app.screen().fieldViews.get("password")).setText(to);
        ((FormFieldView) app.screen().fieldViews.get("password_confirmation")).setText(to);
        Member.tap(Member.field(app.screen(), "passwordButton"));
        app.waitFor("back on settings", () -> app.screen() == settings && app.backend.requests().size() > before);
    }
}
