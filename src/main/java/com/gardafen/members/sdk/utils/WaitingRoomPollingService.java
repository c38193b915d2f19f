/*
 * Polls the server for the status of one consultation on a background thread and broadcasts each
 * result locally as a "consult_status_intent". The thread is built with the service, started in
 * onCreate, and stops when onDestroy clears the running flag. It also stops when a needed SdkCore
 * global is null, when the status becomes Completed or Cancelled, or when polling runs past the
 * configured time limit. Delays, the time limit and the failure back-off are read from SdkCore
 * preferences on every pass. A notification with id 1 is posted only when the app is in the
 * background and the status differs from the last one stored.
 */
package com.gardafen.members.sdk.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;

import threading.BackgroundExecutor;

import app.db.AppStrings;
import app.network.ApiClient;
import app.ui.AppUtils;
import app.ui.DebugLog;

import org.json.JSONObject;

public final class WaitingRoomPollingService extends Service {
    /**
     * Checked only at the top of each pass, so a thread that is sleeping finishes its current
     * delay before it sees onDestroy's false.
     */
    private boolean running = true;
    /**
     * Set only when a notification is prepared for a status other than Cancelled or Completed, and
     * kept static so other code can read it after the service ends.
     */
    public static int lastConsultationId = -1;

    /**
     * Created when the service object is constructed but started only in onCreate.
     */
    private Thread pollingThread = BackgroundExecutor.INSTANCE.newThread(new Runnable() {
        @Override
        public void run() {
            while (running) {
                // Computed before the request, so the foreground state at the start of the pass
                // decides both the normal and the back-off delay.
                long pollingDelay = getPollingDelay();
                if (SdkCore.eventSink == null) {
                    stopSelf();
                    return;
                }

                DebugLog.info(this, "WaitingRoomPollingService polling: ApiInstance.videoConsultRunning: " + SdkCore.piwikReady);
                if (SdkCore.currentScreen == null) {
                    stopSelf();
                    return;
                }

                // Rebuilt on every pass from the current screen and stored back into
                // SdkCore.appConfig, which the null check below reads.
                SdkCore.appConfig = ApiClient.getInstance(getApplicationContext(), SdkCore.currentScreen);
                // An unset preference gives the string "-1".
                String consultationId = "" + SdkCore.getLongPref("pref_consult_id", -1);

                // In embedded mode a set lastScreenId replaces the stored consultation id.
                if (AppUtils.isEmbedded() && SdkCore.lastScreenId != -1) {
                    consultationId = "" + SdkCore.lastScreenId;
                }

                DebugLog.info(this, "WaitingRoomPollingService polling for consult_id: " + consultationId);
                ApiClient appApi = SdkCore.appConfig;
                if (appApi == null) {
                    stopSelf();
                    return;
                }

                JSONObject responseObj =
                        appApi.getConsultStatus(consultationId);
                DebugLog.info(this, "WaitingRoomPollingService response: " + responseObj);
                // A null response counts as a failure: nothing is broadcast and the sleep is
                // stretched, e.g. a 20 s foreground delay with the default coefficient 3 becomes
                // 60000 ms.
                if (responseObj == null) {
                    // api call failed
                    pollingDelay *= getFailureCoefficient();
                    DebugLog.info(this, "api call failure, polling delay: " + (pollingDelay) + ", coeff: " + getFailureCoefficient());
                } else {
                    // Sent at the broadcast step below whether or not a notification is posted.
                    Intent intent = new Intent("consult_status_intent");
                    String consultStatus = responseObj.optString("consult_status");
                    String status_text = responseObj.optString("status_text");
                    String status_message = responseObj.optString("message_text");
                    String doctor_name = responseObj.optString("provider_title");
                    int consult_id = responseObj.optInt("consultation_id");

                    DebugLog.info(this, "WaitingRoomPollingService consultStatus: " + consultStatus);
                    intent.putExtra("status_text", status_text);
                    intent.putExtra("consultation_id", consult_id);
                    intent.putExtra("provider_title", doctor_name);
                    intent.putExtra("member_id", responseObj.optInt("member_id"));
                    intent.putExtra("consult_status", consultStatus);

                    // Show notification when app is in background
                    if (!SdkCore.piwikReady && !MainActivity.isInForeground &&
                            !consultStatus.equalsIgnoreCase("Requested") &&
                            !consultStatus.equalsIgnoreCase(
                                    SdkCore.getStringPref("pref_consult_status", ""))) {

                        // Reached only when piwikReady is false, the activity is not in the
                        // foreground, and the status is neither "Requested" nor equal, ignoring
                        // case, to the last stored status.
                        if (consultStatus.equalsIgnoreCase("Cancelled") ||
                                consultStatus.equalsIgnoreCase("Completed")) {

                        } else {
                            lastConsultationId = consult_id;
                        }

                        // In embedded mode both the notification and the stored status are
                        // skipped, so repeated statuses are not filtered out by this path.
                        if (!AppUtils.isEmbedded()) {
                            DebugLog.info(this,"WaitingRoomPollingService setting notification...");
                            // Falls back to status_text when message_text is missing or empty.
                            String message = (!status_message.isEmpty()) ? status_message : status_text;
                            try {
                                // Any failure here, including a missing activity class, is
                                // swallowed, but the status below is still stored.
                                Class<?> activityClass = Class.forName("com.gardafen.members.AppMainActivity");
                                String appName = getString(AppStrings.appName);
                                Notification notification = SdkCore.listener.buildNotification(
                                        appName, message, getApplicationContext(),
                                        activityClass, null, false, "NOTIFICATION_CHANNEL_ID_GENERAL");

                                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                notificationManager.notify(1, notification);

                            } catch (Exception e) {
                                // nop
                            }

                            // Stored so the same status is not notified twice. If "Accepted" was
                            // notified and the next poll returns "accepted", the case-insensitive
                            // compare above skips it.
                            SdkCore.putStringPref("pref_consult_status", consultStatus);
                        }
                    }

                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    // Terminal statuses end polling after their broadcast has been sent.
                    boolean completed = consultStatus.equalsIgnoreCase("Completed");
                    boolean cancelled = consultStatus.equalsIgnoreCase("Cancelled");
                    if (completed || cancelled) {
                        stopSelf();
                        return;
                    }
                }

                // While piwikReady is true the start time keeps moving to now, so the time limit
                // counts only from when it turns false.
                if (SdkCore.piwikReady) {
                    SdkCore.putLongPref("pref_waiting_room_polling_start", System.currentTimeMillis());
                } else {
                    // An unset start reads as 0, which makes the difference the whole epoch time,
                    // far above the default limit of 7,200,000 ms, so polling stops.
                    long pollingStartTime = SdkCore.getLongPref("pref_waiting_room_polling_start", 0);
                    long timeDiff = (System.currentTimeMillis() - pollingStartTime);
                    DebugLog.info(this, "WaitingRoomPollingService: polling for " +
                            ((float) timeDiff / 1000F / 60F) + " minutes");

                    if (timeDiff > getPollingTimeLimit()) {
                        DebugLog.info(this, "WaitingRoomPollingService stopped polling over time limit");
                        stopSelf();
                        return;
                    }
                }

                try {
                    // An interrupt only cuts the sleep short. The loop goes on while running stays
                    // true.
                    Thread.sleep(pollingDelay);
                } catch (Exception x) {

                }
            }
        }
    }, "waitingRoomPolling");

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the loop at its next check; an ongoing request or sleep is not cut short.
        running = false;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported, so the service can only be started.
        return null;
    }

    @Override
    public void onCreate() {
        pollingThread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 1 is Service.START_STICKY, which asks the system to recreate the service if it is
        // killed.
        return 1;
    }

    private long getPollingDelay() {
        // Uses the foreground delay whenever the activity is in the foreground or piwikReady is
        // true.
        return (MainActivity.isInForeground || SdkCore.piwikReady) ?
                getForegroundPollingDelay() :
                getBackgroundPollingDelay();
    }

    private long getPollingTimeLimit() {
        long value = SdkCore.getLongPref("pref_polling_max_time", 120);
        // Stored in minutes. The default 120 gives 120 × 60 × 1000 = 7,200,000 ms.
        return (value * 1000 * 60);
    }

    private long getBackgroundPollingDelay() {
        // store time in seconds
        long value = SdkCore.getLongPref("pref_polling_config_background_delay", 40);
        // The default 40 s gives 40000 ms.
        return (value * 1000);
    }

    private long getForegroundPollingDelay() {
        // store time in seconds
        long value = SdkCore.getLongPref("pref_polling_config_foreground_delay", 20);
        // The default 20 s gives 20000 ms.
        return (value * 1000);
    }

    private float getFailureCoefficient() {
        // Multiplies the delay of a failed pass; the long-times-float product is truncated back to
        // a long.
        return SdkCore.getFloatPref("pref_polling_config_failure_coeff", 3F);
    }
}
