package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import app.screens.TopCardScreen;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.utils.JWTRefreshReceiver;
import com.gardafen.members.sdk.utils.JWTRefreshService;
import com.gardafen.members.sdk.views.FormFieldView;
import login.LoginScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Token refresh: a signed-in member's session sets the refresh alarm; when it fires, its receiver
 * starts the refresh service, which posts authentication/token_refresh, keeps the new JWT, sends
 * it from then on and sets the next alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class TokenRefreshTest {
    private final AppHarness app = new AppHarness();
    /**
     * Set in signIn; refreshAlarm needs it first.
     */
    private ShadowAlarmManager alarms;

    @After
    public void stop() {
        app.stop();
    }

    private void signIn() {
        alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        app.launch();
        app.waitForScreen(LoginScreen.class);
        ((FormFieldView) app.screen().fieldViews.get("username")).setText("alex.sample");
        ((FormFieldView) app.screen().fieldViews.get("password")).setText("secret-1");
        app.screen().fieldViews.get("nextButton").performClick();
        app.waitForScreen(TopCardScreen.class);
        // Every test starts with the refresh alarm already scheduled.
        app.waitFor("the token refresh alarm", () -> refreshAlarm() != null);
    }

    private ShadowAlarmManager.ScheduledAlarm refreshAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent target = shadowOf(alarm.operation).getSavedIntent();
            if (target.getComponent() != null && target.getComponent().getClassName().equals(JWTRefreshReceiver.class.getName())) {
                return alarm;
            }
        }
        return null;
    }

    /** Runs the service the alarm's receiver started, as the system would. */
    private JWTRefreshService runStartedService() {
        app.waitFor("the refresh service start", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(JWTRefreshService.class.getName(), started.getComponent().getClassName());
        // Flags 0 and startId 1, as for a first start; get() returns the service so its foreground
        // state can be checked.
        return Robolectric.buildService(JWTRefreshService.class, started).create().startCommand(0, 1).get();
    }

    @Test
    public void refreshKeepsTheNewToken() throws Exception {
        signIn();
        app.backend.serve("POST", "authentication/token_refresh",
                "{\"authentication\":{\"jwt_token\":\"renewed-jwt\",\"type\":\"Member\",\"member_id\":\"1001\"}}");
        // Twenty minutes on, the alarm fires and leaves the schedule (on SDK 35, where a receiver
        // may not start a background service).
        ShadowAlarmManager.ScheduledAlarm alarm = refreshAlarm();
        ((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        // Cancelling removed the alarm from the schedule, but its PendingIntent still delivers.
        alarm.operation.send();
        JWTRefreshService service = runStartedService();
        // The old alarm was cancelled, so any refresh alarm found now is the next one the service
        // set.
        app.waitFor("the refresh call and the next alarm", () -> app.requested("POST", "/authentication/token_refresh") && refreshAlarm() != null);
        // Started as a foreground service, it went into the foreground (Android ends it otherwise).
        assertEquals(3, shadowOf(service).getLastForegroundNotificationId());

        // The refresh call itself still carries the token from sign-in.
        assertEquals("Bearer stub-jwt-token", app.request("POST", "/authentication/token_refresh").header("Authorization"));
        assertEquals("renewed-jwt", SdkCore.appConfig.jwtAuth.token);
        assertEquals("1001", SdkCore.session.getMemberID());
    }
}
