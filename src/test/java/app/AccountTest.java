/*
 * Tests account features reached after sign-in on Robolectric: the files list, the location alerts
 * switch, and thermometer readings brought in from another app. Each test signs in through the
 * AppHarness, moves to a screen with its buttons, and checks the result through the intents
 * Robolectric recorded, the stored preferences, dialog texts, or view state. Device conditions
 * such as the debuggable flag, granted permissions or stored consent are set directly on shared
 * objects. Activity lifecycle calls made through Instrumentation stand for leaving and coming back
 * to the app. The harness is stopped after every test.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import app.screens.FilesListController;
import app.screens.KinsaScreen;
import app.screens.LocationAlertsScreen;
import app.screens.SettingsScreen;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.views.SwitchFieldView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The member's account: their files, location alerts, Kinsa readings. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = DeviceAbsSpinner.class)
public class AccountTest {
    private final AppHarness app = new AppHarness();

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void eachFileInTheListOpens() {
        // The background download answer holds one files-list screen whose data carries two files,
        // each built by file() with base64 content.
        app.backend.serve("POST", "/screens/background_download", "{\"screens\": [{\"name\": \"FilesList\", \"title\": \"My Files\","
                + " \"osController\": {\"iOS\": \"FilesListViewController\"}, \"data\": {\"files\": ["
                + file("visit-summary.pdf", "%PDF-1.4 summary") + ", " + file("lab-results.txt", "Cholesterol: 180") + "]}}]}");
        Member.signIn(app);
        Member.field(app.screen(), "filesButton").performClick();
        // Each assertOpens call below consumes the next started activity, so the two files are
        // checked in the order they are tapped.
        app.waitForScreen(FilesListController.class);

        assertOpens("visit-summary.pdf", "application/pdf", "%PDF-1.4 summary");
        assertOpens("lab-results.txt", "text/plain", "Cholesterol: 180");
    }

    @Test
    public void switchingLocationAlertsOnAsksForLocation() {
        Member.signIn(app);
        Member.field(app.screen(), "settingsButton").performClick();
        app.waitForScreen(SettingsScreen.class);
        Member.field(app.screen(), "locationButton").performClick();
        app.waitForScreen(LocationAlertsScreen.class);
        SwitchFieldView alerts = (SwitchFieldView) Member.field(app.screen(), "locationAlertsSwitch");
        // A developer's build, where the app's tip asks for location first (Robolectric's app is not
        // debuggable); the flag is set where AppUtils.isRelease reads it, the SDK's context.
        ApplicationInfo build = SdkCore.context.getApplicationInfo();
        // Saved first, so the finally block can put back the exact flags that were there before.
        int releaseFlags = build.flags;
        build.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        try {
            // With the debuggable flag set, tapping the switch shows the location tip before
            // anything else happens.
            Member.tap(alerts);
            app.waitFor("the location tip", () -> app.activity.isAlertShowing());
            View tip = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            assertTrue(Member.texts(tip).toString(), Member.texts(tip).contains("Your location is used to find care near you."));
            Member.tapText(tip, "Okay");
            // Tapping "Okay" on the tip must store the member's consent at once.
            assertTrue("the member's consent is not kept", SdkCore.getBooleanPref("pref_location_allowed", false));

            // This device has no Play services: the app says so, and the switch goes back off.
            app.waitFor("the Play services alert", () -> ShadowDialog.getLatestDialog().isShowing()
                    && Member.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).stream().anyMatch(t -> t.contains("Google Play services")));
            // Without Play services the alert appears and the switch is turned back off.
            assertFalse("the switch stayed on", alerts.isSwitchChecked());
        } finally {
            // The finally block restores the flags and clears the consent preference even when an
            // assertion fails.
            build.flags = releaseFlags;
            SdkCore.putBooleanPref("pref_location_allowed", false);
        }
    }

    @Test
    public void locationAlertsKeepWhatTheMemberChose() {
        Member.signIn(app);
        // The member turned location alerts on earlier, and the device lets the app use its location.
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SdkCore.putBooleanPref("pref_location_allowed", true);
        SdkCore.putBooleanPref("pref_monitoring_location_enabled", true);
        Member.field(app.screen(), "settingsButton").performClick();
        app.waitForScreen(SettingsScreen.class);
        Member.field(app.screen(), "locationButton").performClick();
        app.waitForScreen(LocationAlertsScreen.class);
        // One second of main-looper time lets any delayed work that runs on opening the screen
        // finish before the switch is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        SwitchFieldView alerts = (SwitchFieldView) Member.field(app.screen(), "locationAlertsSwitch");
        // The default of false means a missing preference also fails the assertion.
        assertTrue("the alerts went off on opening", alerts.isSwitchChecked() && SdkCore.getBooleanPref("pref_monitoring_location_enabled", false));

        // The member turns them off and leaves the app; back in it, they stay off.
        Member.tap(alerts);
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pausing and resuming the activity stands for leaving the app and coming back; resume
        // must not turn monitoring back on.
        instrumentation.callActivityOnPause(app.activity);
        instrumentation.callActivityOnResume(app.activity);
        // The default here is true, so a preference that was removed rather than set to false also
        // fails.
        assertFalse("the alerts came back on", SdkCore.getBooleanPref("pref_monitoring_location_enabled", true));
    }

    @Test
    public void kinsaReadingsShowAndCanBeDeleted() {
        Member.signIn(app);
        Member.field(app.screen(), "devicesButton").performClick();
        app.waitForScreen(KinsaScreen.class);
        Member.tap(Member.field(app.screen(), "get_kinsa_data_button"));
        // Robolectric records started activities, and getNextStartedActivity returns null if the
        // tap started none.
        Intent kinsa = shadowOf(app.activity).getNextStartedActivity();
        assertNotNull("the Kinsa app was not opened", kinsa);

        // The member is in the Kinsa app, which sends two readings back with the action it was given.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // The activity is paused and stopped while the member is in the other app, so the
        // broadcast arrives while it is in the background.
        instrumentation.callActivityOnPause(app.activity);
        instrumentation.callActivityOnStop(app.activity);
        // The broadcast uses the action string the outgoing intent carried as its "action" extra,
        // which is how the screen knows the reply is meant for it.
        app.activity.getApplicationContext().sendBroadcast(new Intent(kinsa.getStringExtra("action")).putExtra("data",
                "{\"entries\": [{\"degreesCelsius\": 37.0, \"timestamp\": \"2026-01-05T08:30:00Z\"},"
                        + " {\"degreesCelsius\": 38.0, \"timestamp\": \"2026-01-05T20:30:00Z\"}]}"));
        // Idling the main looper delivers the broadcast before the activity is restarted, started
        // and resumed.
        shadowOf(Looper.getMainLooper()).idle();
        instrumentation.callActivityOnRestart(app.activity);
        instrumentation.callActivityOnStart(app.activity);
        instrumentation.callActivityOnResume(app.activity);

        WebView readings = (WebView) Member.field(app.screen(), "kinsa_data_text");
        app.waitFor("the readings", () -> readings.getVisibility() == View.VISIBLE);
        // The WebView's last load data is base64, so it is decoded as UTF-8 before searching it.
        String shown = new String(Base64.decode(shadowOf(readings).getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8);
        // Readings are shown in Fahrenheit: 37.0 °C × 9/5 + 32 = 98.6 and 38.0 °C × 9/5 + 32 =
        // 100.4.
        assertTrue(shown, shown.contains("98.6") && shown.contains("100.4"));

        Member.tap(Member.field(app.screen(), "delete_kinsa_data_button"));
        app.waitFor("the delete confirmation", () -> app.activity.isAlertShowing());
        // The confirmation's button carries the delete label; tapping it hides the readings view
        // with GONE and brings back the prompt text.
        Member.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete Kinsa Data");
        app.waitFor("the readings gone", () -> readings.getVisibility() == View.GONE);
        assertTrue(app.visibleTexts().contains("Share thermometer readings from the Kinsa app."));
    }

    /**
     * Builds one JSON file entry; NO_WRAP keeps line breaks out of the base64, which would
     * otherwise break the JSON string.
     */
    private static String file(String name, String content) {
        return "{\"filename\": \"" + name + "\", \"base64_content\": \""
                + Base64.encodeToString(content.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "\"}";
    }

    /** Taps the file's row: a viewer is asked to show it through a content URI that the app's provider resolves. */
    private void assertOpens(String name, String mimeType, String content) {
        // Tapping the row by its visible file name is what starts the viewer intent.
        Member.tapText(app.activity.getWindow().getDecorView(), name);
        Intent view = shadowOf(app.activity).getNextStartedActivity();
        assertNotNull(name + " opened nothing; showing " + app.visibleTexts(), view);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(mimeType, view.getType());
        // The flag lets the chosen viewer read the content URI without holding the app's own
        // permissions.
        assertTrue(name + " is not shared for reading", (view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = view.getData();
        assertEquals("content", uri.getScheme());
        // The provider finds the file the row wrote behind the URI.
        try (Cursor file = app.activity.getContentResolver().query(uri, null, null, null, null)) {
            // Both contents are ASCII, so content.length() equals the byte size the provider
            // reports.
            assertTrue(file.moveToFirst());
            assertEquals(name, file.getString(file.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(content.length(), file.getLong(file.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
    }
}
