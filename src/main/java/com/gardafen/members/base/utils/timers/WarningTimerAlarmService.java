/*
 * Warns of an upcoming session timeout when the warning alarm fires. It always broadcasts
 * warning_timer_intent to local receivers and, while the app is in the background with a live
 * MainActivity and a session without biometrics, posts a notification naming the end time.
 * WarningAlarmReceiver starts it, and it releases that receiver's wake lock at the end.
 */
package com.gardafen.members.base.utils.timers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;

import app.ui.AppUtils;

import androidx.legacy.content.WakefulBroadcastReceiver;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import service.BaseIntentService;

import app.db.AppStrings;

import org.joda.time.format.DateTimeFormat;

public class WarningTimerAlarmService extends BaseIntentService {

    public WarningTimerAlarmService() {
        super("WarningTimerAlarmService");
    }

    @Override
    protected void onHandleIntent( Intent intent) {
        super.onHandleIntent(intent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Required promptly after startForegroundService on Android O and later.
                startForeground(3, AppUtils.buildNotification(getApplicationContext(), "NOTIFICATION_CHANNEL_ID_USER_SESSION", null));
        }
        Intent warningTimerIntent = new Intent("warning_timer_intent");
        // Sent before any check, so a foreground activity hears the warning even when no
        // notification is posted.
        LocalBroadcastManager.getInstance(this).sendBroadcast(warningTimerIntent);

        if (!MainActivity.isInForeground && SdkCore.session != null && !SdkCore.session.hasBiometricsEnabled() && MainActivity.instance != null) {
            org.joda.time.DateTime currentTime =  new org.joda.time.DateTime(System.currentTimeMillis());
            // The stated end time is one minute from now, shown in 12-hour form: at 3:59 PM the
            // text says 4:00 PM.
            org.joda.time.DateTime sessionEndTime = currentTime.plusMinutes(1);
            org.joda.time.format.DateTimeFormatter simpleDateFormat =  DateTimeFormat.forPattern("h:mm a");

            String appName = this.getString(AppStrings.app_name);
            // Called without arguments, String.format fails on the bare %s markers of the key, and
            // likewise on %1$@ markers in a translation, so getLocalizedString returns the text
            // unformatted for the steps below.
            String appTimerStr = SdkCore.listener.getLocalizedString("Your %s session will end at %s");
            // Replaces the positional %1$@ and %2$@ markers in the translated text; the
            // untranslated key's %s markers are filled in order.
            appTimerStr = appTimerStr.replace("%1$@", appName);
            appTimerStr = appTimerStr.replace("%2$@", sessionEndTime.toString(simpleDateFormat));
            // With the untranslated key the replace calls change nothing, so the text becomes
            // "Your <app name> session will end at 4:00 PM", filled in order.
            if (appTimerStr.contains("%s")) {
                appTimerStr = String.format(java.util.Locale.getDefault(), appTimerStr, appName, sessionEndTime.toString(simpleDateFormat));
            }

            // This uses the same id 2 as the logout notice, so that notice later replaces this
            // one.
            Notification notification = SdkCore.listener.buildNotification(appName, appTimerStr, this, SdkCore.listener.getMainActivityClass()
                    , null, false,"NOTIFICATION_CHANNEL_ID_USER_SESSION" );
            ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).notify(2, notification);
        }
        // Runs last so the wake lock from the pre-O path is released on every path.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }

}
