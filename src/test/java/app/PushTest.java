/*
 * Covers two background flows with the app's activity paused and stopped. In the first, a push
 * message is handed to the service that the package registers for the messaging intent, its
 * notification is tapped, and the reopened main activity must post the message's id and the device
 * token. In the second, the warning and logout alarms set after user interaction are fired by hand
 * and the services they start are run. The resulting notifications are then checked, followed by
 * the return to the app until the login screen and the logout call appear. Helpers find
 * notifications by exact text and alarms by receiver class.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import androidx.test.platform.app.InstrumentationRegistry;

import app.db.AppStrings;
import com.gardafen.members.AppMainActivity;
import com.gardafen.members.base.utils.timers.LogoutAlarmReceiver;
import com.gardafen.members.base.utils.timers.LogoutTimerAlarmService;
import com.gardafen.members.base.utils.timers.WarningAlarmReceiver;
import com.gardafen.members.base.utils.timers.WarningTimerAlarmService;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.google.firebase.messaging.FirebaseMessaging;
import login.LoginScreen;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Push and session notifications: a push message delivered with the app behind is shown, and
 * opening it reports the open; a session that ended with the app behind is told by a notification
 * and ended when the member returns.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final AppHarness app = new AppHarness();
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's shadow of this manager lets the test list posted notifications.
     */
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    @After
    public void stop() {
        app.stop();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pushBehindTheAppIsShownAndItsOpenReported() throws Exception {
        // Stubbed before sign-in so the open report gets a success answer whenever it is sent.
        app.backend.serve("POST", "/push/opened", "{\"push_notification_updated\":true}");
        Member.signIn(app);
        leaveTheApp();

        // The push server delivers a message to the service the app declares for it.
        Intent delivery = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        // Resolving by intent finds whichever service the package declares for push messages, so
        // the test does not name the class.
        ResolveInfo service = context.getPackageManager().resolveService(delivery, 0);
        assertNotNull("no service receives push messages", service);
        // An explicit component is needed before the class can be loaded and built below.
        delivery.setClassName(context, service.serviceInfo.name);
        delivery.putExtra("text", "Your visit summary is ready");
        // The id travels as JSON text in an extra, and the open report below must echo 17.
        delivery.putExtra("payload_add", "{\"push_notification_id\":17}");
        // Calls create and then onStartCommand with flags 0 and start id 1, the calls the system
        // makes for a first start.
        Robolectric.buildService((Class<? extends Service>) Class.forName(service.serviceInfo.name), delivery).create().startCommand(0, 1);

        app.waitFor("the push notification", () -> notificationWithText("Your visit summary is ready") != null);
        // Sending the content intent does what a tap on the notification does.
        notificationWithText("Your visit summary is ready").contentIntent.send();
        // Robolectric records started activities instead of launching them, so the test builds the
        // activity itself from this intent.
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals(AppMainActivity.class.getName(), opened.getComponent().getClassName());
        Robolectric.buildActivity(AppMainActivity.class, opened).setup();

        app.waitFor("the open report", () -> app.requested("POST", "/push/opened"));
        JSONObject report = new JSONObject(app.request("POST", "/push/opened").body);
        assertEquals(17, report.getInt("push_notification_id"));
        // The report must carry the same token that Firebase gives out in this process.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), report.getString("push_notification_token"));
    }

    @Test
    public void sessionEndedBehindTheAppIsEndedOnReturn() throws Exception {
        AppHarness.forgetEarlierLocalReceivers();
        Member.signIn(app);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // User interaction is what schedules the lockout alarms, and the test waits for them
        // instead of assuming they are set at once.
        app.activity.onUserInteraction();
        app.waitFor("the logout alarm", () -> alarmFor(alarms, LogoutAlarmReceiver.class) != null);
        // Captured now so that the same pending intent can be sent later.
        ShadowAlarmManager.ScheduledAlarm logout = alarmFor(alarms, LogoutAlarmReceiver.class);

        // The member leaves the app; nine minutes later the warning alarm fires, a minute after it the logout alarm.
        leaveTheApp();
        // Sending the pending intent reaches only the warning receiver, which starts a service;
        // the test then runs that service itself.
        alarmFor(alarms, WarningAlarmReceiver.class).operation.send();
        app.waitFor("the warning service start", () -> shadowOf(context).peekNextStartedService() != null);
        Robolectric.buildService(WarningTimerAlarmService.class, shadowOf(context).getNextStartedService()).create().startCommand(0, 1);
        // The text must end in a 12-hour clock time such as "3:07 PM"; each doubled backslash
        // becomes \d in the regex.
        String warning = "Your " + context.getString(AppStrings.app_name) + " session will end at \\d{1,2}:\\d\\d [AP]M";
        app.waitFor("the session warning notification", () -> shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).matches(warning)));
        // Stores a lockout time one millisecond before now, ahead of firing the logout alarm.
        SdkCore.putLongPref("pref_app_lockout", System.currentTimeMillis() - 1);
        logout.operation.send();
        app.waitFor("the logout service start", () -> shadowOf(context).peekNextStartedService() != null);
        Intent started = shadowOf(context).getNextStartedService();
        // The service instance is kept so its foreground state can be inspected below.
        LogoutTimerAlarmService service = Robolectric.buildService(LogoutTimerAlarmService.class, started).create().startCommand(0, 1).get();

        app.waitFor("the session ended notification", () -> notificationWithText("Your session ended") != null);
        Notification notification = notificationWithText("Your session ended");
        assertEquals(context.getString(AppStrings.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("NOTIFICATION_CHANNEL_ID_USER_SESSION", notification.getChannelId());
        // Started as a foreground service, it went into the foreground (Android ends it otherwise).
        assertEquals(3, shadowOf(service).getLastForegroundNotificationId());

        // This notification opens the SDK's MainActivity, whereas the push notification opened
        // AppMainActivity.
        notification.contentIntent.send();
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertNotNull("tapping the notification opened nothing", opened);
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        // Back in the app, the session is over.
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(app.activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(app.activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(app.activity);
        app.waitForScreen(LoginScreen.class);
        // The local session must already be gone when the login screen shows; the server logout
        // call is awaited separately.
        assertNull(SdkCore.session);
        app.waitFor("the logout call", () -> app.requested("DELETE", "/authentication/logout"));
    }

    /**
     * Pause and then stop, in Android's order, put the activity in the background state the
     * notifications are meant for.
     */
    private void leaveTheApp() {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(app.activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(app.activity);
    }

    /**
     * Matches the notification text exactly and skips notifications with no text; a null result
     * lets the waitFor lambdas keep polling.
     */
    private Notification notificationWithText(String text) {
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            CharSequence shown = n.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (shown != null && text.equals(shown.toString())) return n;
        }
        return null;
    }

    /**
     * Matches the receiver class named in each pending intent's saved intent, skipping intents
     * with no component; null means no such alarm yet.
     */
    private static ShadowAlarmManager.ScheduledAlarm alarmFor(ShadowAlarmManager alarms, Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent target = shadowOf(alarm.operation).getSavedIntent();
            if (target.getComponent() != null && target.getComponent().getClassName().equals(receiver.getName())) return alarm;
        }
        return null;
    }
}
