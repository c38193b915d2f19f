/*
 * Base activity that adds an inactivity lockout on top of the SDK `MainActivity`. User activity
 * restarts two `AlarmManager` alarms on a low-priority thread: a warning after nine minutes and a
 * logout after ten. The broadcast receivers for these timers are registered only between
 * `onResume` and `onPause`. It also creates the `RootCheck` and biometric manager, restarts the
 * check on section changes, and consumes results launched through `ActivityHelper` under request
 * code 123321. The alarm manager, receivers, pending intents and biometric manager are inherited
 * fields.
 */
package app;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gardafen.members.base.utils.timers.LogoutAlarmReceiver;
import com.gardafen.members.base.utils.timers.WarningAlarmReceiver;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;

import biometric.BiometricAuthManager;
import threading.BackgroundExecutor;
import helper.ActivityHelper;
import app.security.RootCheck;
import app.ui.AppUtils;
import app.ui.NewRelicInitializer;

import java.lang.reflect.Method;

public abstract class SessionActivity extends MainActivity {

    /**
     * Holds only the most recently started helper; `onActivityResult` parses results with it.
     */
    private ActivityHelper activityHelper;

    public RootCheck timers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NewRelicInitializer.initNewRelic(getApplicationContext());

        // When the process was started without the `Application` setting a listener, the helper is
        // initialised reflectively.
        if (SdkCore.listener == null) {
            initHelperReflectively(getApplication(), getApplicationContext());
        }

        timers = new RootCheck(this);
        biometricAuthManager = new BiometricAuthManager(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops what `onSectionChanged` started so the checker does not outlive the activity.
        timers.stop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Pairs with the registration in `onResume` so timer broadcasts reach this activity
            // only while it is in the foreground.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(warningReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutReceiver);
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listen for the broadcast timer intents
        LocalBroadcastManager.getInstance(this).registerReceiver(warningReceiver,
                new IntentFilter("warning_timer_intent"));
        LocalBroadcastManager.getInstance(this).registerReceiver(logoutReceiver,
                new IntentFilter("logout_timer_intent"));
    }

    public static void initHelperReflectively(Application application, Context context) {
        try {
            // `getMethod` finds only public methods, and `invoke` with a null target works only
            // for a static method; if either fails, the exception is swallowed and nothing is
            // initialised.
            Method initHelper = application.getClass().getMethod("initActivityHelper", Context.class);
            initHelper.invoke(null, context);
        } catch (Exception e) {
        }
    }

    private void logoutSilently(Action action) {
        // Both logout continuations forward the action to `handleAction` with a null second
        // argument.
        handleAction(action, null);
    }

    private void logoutWithDialog(Action action) {
        handleAction(action, null);
    }

    @Override
    public void onUserActivity() {
        if (AppUtils.isBackgroundWorkDisabled()) {
            return;
        }
        // Restart the lockout timers off the main thread
        Thread timerStartThread = BackgroundExecutor.INSTANCE.newThread(this::startLockoutTimers, "activityDetected");
        timerStartThread.setPriority(Thread.MIN_PRIORITY);
        timerStartThread.start();
    }

    private void startLockoutTimers() {
        // Pending alarms are cancelled first, so each burst of activity pushes the deadline out
        // rather than stacking alarms.
        cancelTimers();
        // Lock out the app after 10 minutes of inactivity
        if (SdkCore.session != null) {
            // Alarms are set only with a session present, lockout not suspended and
            // `SdkCore.piwikReady` false; otherwise the timers simply stay cancelled.
            if (isLockoutSuspended() == false && !SdkCore.piwikReady) {
                // The deadline is stored as wall-clock time (now plus 600000 ms, ten minutes),
                // while the alarms below use elapsed realtime with the same offset.
                long lockoutOut = System.currentTimeMillis() + (600000);
                SdkCore.putLongPref("pref_app_lockout", lockoutOut);


                Intent lockoutIntent = new Intent(getApplicationContext(), LogoutAlarmReceiver.class);
                // Both pending intents use request code 0 but target different receiver classes,
                // so they stay distinct, and `FLAG_UPDATE_CURRENT` reuses each one.
                logoutPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, lockoutIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (600000), logoutPendingIntent);

                Intent warnIntent = new Intent(getApplicationContext(), WarningAlarmReceiver.class);
                warningPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, warnIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // 600000 - 60000 = 540000 ms, so the warning fires at nine minutes.
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (600000 - 60000), warningPendingIntent); // warning fires one minute before the logout

            }
        }
    }

    @Override
    public void startActionActivity(Action action) {
        // A new helper replaces any earlier one, so only the latest action's result can be parsed.
        activityHelper = new ActivityHelper(this, action);
        activityHelper.start();
    }

    @Override
    public void onSectionChanged(String section) {
        timers.start(section);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result is consumed here only with non-null data, request code 123321 and an existing
        // helper; it then returns without calling super even when parsing gives null.
        if (data != null && requestCode == 123321) {
            if (activityHelper != null) {
                Action action = activityHelper.parseResult(data);
                if (action != null) {
                    // Without settings the parsed action is handled directly; with settings only
                    // actions whose data has `force_logout` true are acted on, and others are
                    // dropped.
                    if (SdkCore.eventSink.getSettings() == null) {
                        handleAction(action, null);
                    } else if (action.data != null && action.data.optBoolean("force_logout")) {
                        // A locked app logs out without resetting and silently, otherwise with
                        // reset and the dialog path.
                        if (AppUtils.isLocked()) {
                            logout(false, () -> SessionActivity.this.logoutSilently(action));
                        } else {
                            logout(true, () -> SessionActivity.this.logoutWithDialog(action));
                        }
                    }
                }
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void logout(boolean resetPhoenix, Runnable runnable) {
        // Any open biometric prompt is cancelled before the base logout runs.
        biometricAuthManager.cancel();
        super.logout(resetPhoenix, runnable);
    }

}
