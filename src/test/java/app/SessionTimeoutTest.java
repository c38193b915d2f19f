/*
 * Signs in through the login form, triggers user interaction to schedule the warning and logout
 * alarms, then fires each alarm in turn. Each alarm's receiver starts a service that the test runs
 * itself through runStartedService. The test then checks the app's reaction: a warning alert while
 * the session still exists, and after logout the login screen, no session, a server logout call
 * and a session-ended alert. alarmFor, alertTexts and collect read Robolectric's shadow state and
 * the view tree to find these.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.screens.TopCardScreen;
import com.gardafen.members.base.utils.timers.LogoutAlarmReceiver;
import com.gardafen.members.base.utils.timers.LogoutTimerAlarmService;
import com.gardafen.members.base.utils.timers.WarningAlarmReceiver;
import com.gardafen.members.base.utils.timers.WarningTimerAlarmService;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.views.FormFieldView;
import login.LoginScreen;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * Session timeout: activity of a signed-in member sets the warning and logout alarms; when they
 * fire, their receivers start the timer services, whose broadcasts make the app warn and then
 * sign the member out.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTimeoutTest {
    private final AppHarness app = new AppHarness();

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void inactivityWarnsThenSignsOut() throws Exception {
        AppHarness.forgetEarlierLocalReceivers();
        app.launch();
        app.waitForScreen(LoginScreen.class);
        ((FormFieldView) app.screen().fieldViews.get("username")).setText("alex.sample");
        ((FormFieldView) app.screen().fieldViews.get("password")).setText("secret-1");
        app.screen().fieldViews.get("nextButton").performClick();
        app.waitForScreen(TopCardScreen.class);

        Application context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Interaction restarts the inactivity timers, and the alarms are awaited rather than
        // assumed to be set at once.
        app.activity.onUserInteraction();
        app.waitFor("the lockout alarms", () -> alarmFor(alarms, WarningAlarmReceiver.class) != null && alarmFor(alarms, LogoutAlarmReceiver.class) != null);

        // Nine minutes on, the warning alarm fires first; the logout one a minute later.
        ShadowAlarmManager.ScheduledAlarm warning = alarmFor(alarms, WarningAlarmReceiver.class);
        ShadowAlarmManager.ScheduledAlarm logout = alarmFor(alarms, LogoutAlarmReceiver.class);
        // triggerAtTime is in milliseconds, so 60000 is the one-minute gap between the warning and
        // the logout.
        assertEquals(60000, logout.triggerAtTime - warning.triggerAtTime);

        warning.operation.send();
        // Sending the pending intent reaches only the receiver; the service it starts must be run
        // by hand.
        runStartedService(WarningTimerAlarmService.class);
        app.waitFor("the session warning", () -> alertTexts().stream().anyMatch(t -> t.contains("session will end at")));
        // The warning on its own must not end the session.
        assertNotNull(SdkCore.session);

        logout.operation.send();
        runStartedService(LogoutTimerAlarmService.class);
        app.waitForScreen(LoginScreen.class);
        assertNull(SdkCore.session);
        app.waitFor("the logout call", () -> app.requested("DELETE", "/authentication/logout"));
        // Checked after the login screen shows, because by then the ended alert is the latest
        // dialog.
        app.waitFor("the session ended alert", () -> alertTexts().contains("Your session ended"));
    }

    private static ShadowAlarmManager.ScheduledAlarm alarmFor(ShadowAlarmManager alarms, Class<?> receiver) {
        // Returns the first scheduled alarm whose saved intent targets the receiver class, or
        // null; an alarm with no explicit component never matches.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent target = shadowOf(alarm.operation).getSavedIntent();
            if (target.getComponent() != null && target.getComponent().getClassName().equals(receiver.getName())) return alarm;
        }
        return null;
    }

    /** The texts of the alert showing, if any. */
    private static List<String> alertTexts() {
        List<String> texts = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog that is still showing counts, so a dismissed latest dialog gives an empty
        // list.
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    /**
     * Walks the view tree depth first and adds each TextView's text, so the texts come out in
     * layout order.
     */
    private static void collect(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Runs the service the alarm receiver started, as the system would. */
    private void runStartedService(Class<? extends android.app.Service> type) {
        Application context = RuntimeEnvironment.getApplication();
        // Peeks rather than takes, so the started-service intent stays queued until it is taken
        // below.
        app.waitFor(type.getSimpleName() + " started", () -> {
            Intent next = shadowOf(context).peekNextStartedService();
            return next != null;
        });
        Intent started = shadowOf(context).getNextStartedService();
        // Only the next queued service is taken, so the test fails if a different service was
        // started first.
        assertEquals(type.getName(), started.getComponent().getClassName());
        // Calls create and then onStartCommand with flags 0 and start id 1, the calls the system
        // makes for a first start.
        Robolectric.buildService(type, started).create().startCommand(0, 1);
    }
}
