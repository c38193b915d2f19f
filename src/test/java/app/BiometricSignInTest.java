/*
 * Drives the app under Robolectric to check biometric sign-in from end to end. A signed-in member
 * turns biometrics on from settings. The activity is then taken through a full pause-to-resume
 * cycle, after which the app must cover its content with a lock and raise the system biometric
 * prompt. The single test runs two returns in order, and the second relies on biometrics already
 * being on: first a prompt that succeeds and lifts the lock, then a cancelled prompt followed by a
 * password sign-in on the lock's own form. The AppHarness holds the activity, the screens and the
 * backend; leaveAndComeBack and lockField are the test's helpers.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.test.platform.app.InstrumentationRegistry;

import app.screens.PinTouchIdSettingsController;
import app.screens.SettingsScreen;
import app.ui.FormField;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.views.FormFieldView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

/** Biometric sign-in: a member who turned it on proves who they are when they come back. */
@RunWith(RobolectricTestRunner.class)
public class BiometricSignInTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own harness and no
     * app state carries over through this field.
     */
    private final AppHarness app = new AppHarness();

    /**
     * Runs after every test, whether it passed or failed, so the harness is shut down before the
     * next test starts.
     */
    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void memberWithBiometricsWhoComesBackIsPromptedThenSeesHome() {
        // The device has an enrolled fingerprint; the system's prompt is the device's part.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        // The Robolectric shadow of the system BiometricManager, which lets the test decide what
        // the device reports.
        ShadowBiometricManager biometrics = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        // Makes the manager report that authentication is possible, which the settings switch
        // needs before it offers enrollment.
        biometrics.setCanAuthenticate(true);
        // Biometrics are turned on from inside the app, so the test starts from a signed-in
        // member.
        Member.signIn(app);

        // Settings, "Sign in with biometrics": the switch asks for the fingerprint once.
        Member.tap(Member.field(app.screen(), "settingsButton"));
        // Navigation finishes on the main looper, so each tap is followed by a wait for the screen
        // it opens.
        app.waitForScreen(SettingsScreen.class);
        Member.tap(Member.field(app.screen(), "biometricsButton"));
        app.waitForScreen(PinTouchIdSettingsController.class);
        Member.tap(Member.field(app.screen(), "touchIDSwitch"));
        // The switch must raise an enrollment prompt first, and the test can only succeed that
        // prompt once it exists.
        app.waitFor("the enrollment prompt", () -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // The later lock depends on the SDK session recording biometrics as enabled, so the test
        // waits for that state.
        app.waitFor("biometrics on", () -> SdkCore.session.hasBiometricsEnabled());
        Member.tap(app.activity.navigator.backButton);
        app.waitForScreen(SettingsScreen.class);

        // The member leaves the app and comes back.
        leaveAndComeBack();

        // The prompt must appear after the return without any tap from the member.
        app.waitFor("the biometric prompt", () -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        assertEquals("Verify It's You", ShadowBiometricPrompt.getCurrentPrompt().getTitle().toString());
        // While the prompt is showing, the overlay must already hide the app's content.
        assertTrue("the app's content is not locked", app.activity.authOverlay.isVisible());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // Advances the main looper by one second so the overlay's fade-out can finish before its
        // visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000)); // the lock fades out

        assertFalse("the lock stays", app.activity.authOverlay.isVisible());
        app.waitForScreen(SettingsScreen.class);
        assertNotNull(SdkCore.session);

        // Again: the member cancels the finger and signs in with the password on the lock.
        leaveAndComeBack();
        app.waitFor("the biometric prompt", () -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        // Cancelling brings up a try-again alert. Tapping its Cancel leaves the lock's own sign-in
        // form as the only way in.
        ShadowBiometricPrompt.cancelCurrentSession();
        app.waitFor("the try-again alert", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Member.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Cancel");
        // The overlay is looked up by its resource id so that lockField can search its form.
        ViewGroup lock = app.activity.findViewById(res.R.id.gardafen_auth_overlay);
        ((FormFieldView) lockField(lock, "username")).setText("alex.sample");
        ((FormFieldView) lockField(lock, "password")).setText("secret-1");
        Member.tap(lockField(lock, "nextButton"));
        // The lock lifts only after the typed credentials have been submitted with the next
        // button.
        app.waitFor("the lock lifted", () -> !app.activity.authOverlay.isVisible());
        // The overlay view stays attached but holds no children, so its form is gone once the lock
        // lifts.
        assertEquals("the lock stays in the view tree", 0, lock.getChildCount());
        assertTrue("the member left the screen the lock covered", app.screen() instanceof SettingsScreen);
    }

    /**
     * Calls pause, stop, restart, start and resume in that order, as Android does when an app goes
     * to the background and comes back; the app's lock reacts to this sequence.
     */
    private void leaveAndComeBack() {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(app.activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(app.activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(app.activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(app.activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(app.activity);
    }

    /** The field of the lock's sign-in form named name. */
    private static View lockField(View view, String name) {
        // Searches depth-first. A view matches when it is a FormField whose field has the given
        // name. Otherwise each child is searched in order and the first match is returned. When
        // nothing matches the result is null, and the caller's cast and setText then throw a
        // NullPointerException.
        if (view instanceof FormField && name.equals(((FormField) view).getField().name)) return view;
        // Because of the instanceof check in the loop condition, a view that is not a ViewGroup is
        // never iterated.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = lockField(((ViewGroup) view).getChildAt(i), name);
            if (found != null) return found;
        }
        return null;
    }
}
