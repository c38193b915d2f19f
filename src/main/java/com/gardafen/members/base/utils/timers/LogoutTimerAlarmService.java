/*
 * Runs the session logout when the logout alarm fires. It tells the SDK event sink, may post a
 * "session ended" notification, then leaves the logout to a live MainActivity or, when there is
 * none, runs the background logout itself. LogoutAlarmReceiver starts it, and it releases that
 * receiver's wake lock when done.
 */
package com.gardafen.members.base.utils.timers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.User;

import androidx.legacy.content.WakefulBroadcastReceiver;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import service.BaseIntentService;

import app.ui.AppUtils;

import app.db.AppStrings;

public class LogoutTimerAlarmService extends BaseIntentService {

    public LogoutTimerAlarmService() {
        super("LogoutTimerAlarmService");
    }

    @Override
    protected void onHandleIntent( Intent intent) {
        super.onHandleIntent(intent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A service started with startForegroundService must promote itself promptly; id 3
            // keeps this notice apart from the session notice, which uses id 2.
            startForeground(3, AppUtils.buildNotification(getApplicationContext(), "NOTIFICATION_CHANNEL_ID_USER_SESSION", null));
        }
        SdkCore.eventSink.onLogout();
        // The notice is posted only while the app is in the background, a session exists and
        // biometrics are off; id 2 replaces any warning notice from WarningTimerAlarmService.
        if (!MainActivity.isInForeground && SdkCore.session != null && !SdkCore.session.hasBiometricsEnabled()) {
            String appName = this.getString(AppStrings.app_name);
            String sessionEndedStr = SdkCore.listener.getLocalizedString("Your session ended");
            Notification notification = SdkCore.listener.buildNotification(appName, sessionEndedStr, this, SdkCore.listener.getMainActivityClass(), null, false,"NOTIFICATION_CHANNEL_ID_USER_SESSION");
            ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).notify(2, notification);
        }
        if (MainActivity.instance != null) {
            // Tells the running activity that the session timed out
            Intent logoutTimerIntent = new Intent("logout_timer_intent");
            // With an activity alive, it handles the timeout itself: through the local broadcast
            // while in front, on its return (SessionActivity.onResume) while behind.
            LocalBroadcastManager.getInstance(this).sendBroadcast(logoutTimerIntent);
        } else if (SdkCore.session != null && !SdkCore.session.hasBiometricsEnabled()) {
            // With no activity alive, the logout runs here, but only for a session without
            // biometrics.
            User.logOutBackgroundTasks();
        }
        // Runs last on every path: it releases the wake lock that startWakefulService took on
        // older Android versions.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }


}
