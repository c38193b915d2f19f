package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import app.db.AppStrings;
import app.screens.TopCardScreen;
import com.gardafen.members.base.utils.timers.LogoutAlarmReceiver;
import com.gardafen.members.base.utils.timers.LogoutTimerAlarmService;
import com.gardafen.members.sdk.MainActivity;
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
 * Notifications built by the app's callbacks (AppCallbacks.buildNotification): with the app in
 * the background, the session-timeout service tells the member their session ended, and tapping
 * the notification opens the app.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final AppHarness app = new AppHarness();

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void sessionEndedNotificationOpensTheApp() throws Exception {
        AppHarness.forgetEarlierLocalReceivers();
        app.launch();
        app.waitForScreen(LoginScreen.class);
        ((FormFieldView) app.screen().fieldViews.get("username")).setText("alex.sample");
        ((FormFieldView) app.screen().fieldViews.get("password")).setText("secret-1");
        app.screen().fieldViews.get("nextButton").performClick();
        app.waitForScreen(TopCardScreen.class);

        Application context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        app.activity.onUserInteraction();
        app.waitFor("the logout alarm", () -> alarmFor(alarms, LogoutAlarmReceiver.class) != null);
        ShadowAlarmManager.ScheduledAlarm logout = alarmFor(alarms, LogoutAlarmReceiver.class);

        // The member leaves the app; ten minutes later the logout alarm fires.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(app.activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(app.activity);
        logout.operation.send();
        app.waitFor("the logout service start", () -> shadowOf(context).peekNextStartedService() != null);
        Intent started = shadowOf(context).getNextStartedService();
        Robolectric.buildService(LogoutTimerAlarmService.class, started).create().startCommand(0, 1);

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        app.waitFor("the session ended notification", () -> shadowOf(notifications).getNotification(2) != null);
        Notification notification = shadowOf(notifications).getNotification(2);
        assertEquals("Your session ended", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(context.getString(AppStrings.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("NOTIFICATION_CHANNEL_ID_USER_SESSION", notification.getChannelId());

        notification.contentIntent.send();
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertNotNull("tapping the notification opened nothing", opened);
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    private static ShadowAlarmManager.ScheduledAlarm alarmFor(ShadowAlarmManager alarms, Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent target = shadowOf(alarm.operation).getSavedIntent();
            if (target.getComponent() != null && target.getComponent().getClassName().equals(receiver.getName())) return alarm;
        }
        return null;
    }
}
