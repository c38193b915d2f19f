/*
 * Refreshes the session's JWT in the background when started by JWTRefreshReceiver. It skips the
 * call unless an app config with a token exists and tracking happened within the last six hours,
 * then POSTs to the token refresh endpoint. Success replaces the token, rebuilds the session user
 * for Member tokens and schedules the next refresh, while any failure drops the token. Every path
 * ends with completeWakefulIntent to release the receiver's wake lock.
 */
package com.gardafen.members.sdk.utils;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.util.Pair;

import com.gardafen.members.sdk.RegistrationManager;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.User;

import app.network.ApiClient;
import app.network.JwtAuth;
import app.ui.AppUtils;
import app.ui.DebugLog;
import androidx.legacy.content.WakefulBroadcastReceiver;

import org.json.JSONObject;

public final class JWTRefreshService extends IntentService
    {

    public JWTRefreshService() { super("JWTRefreshService"); }

    @Override protected void onHandleIntent(Intent intent)
        {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
            // Needed promptly after the receiver's startForegroundService on Android O and later.
            startForeground(3, AppUtils.buildNotification(getApplicationContext(), "NOTIFICATION_CHANNEL_ID_USER_SESSION", null));
            }
        if (SdkCore.appConfig == null || SdkCore.appConfig.jwtAuth == null)
            {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
            return;
            }

        // only refresh when the last tracked time is set and lies within the past 6 hours
        if (SdkCore.lastTrackTime == -1)
            {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
            return;
            }

        // Six hours is 21,600,000 ms; a lastTrackTime seven hours ago skips the refresh.
        long period = 1000l * 60l * 60l * 6l; //6 hr
        if (System.currentTimeMillis() - SdkCore.lastTrackTime > period)
            {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
            return;
            }

        //execute token refresh API call
        Pair<Boolean, Object> apiCall = SdkCore.appConfig
            .makeApiCall(ApiClient.HttpMethod.POST, "authentication/token_refresh", null, false);
        if (apiCall.first.booleanValue())
            {
            try
                {
                JSONObject authData =
                    ((JSONObject) apiCall.second).getJSONObject("authentication");
                // A missing authentication object throws JSONException, caught below, and that
                // clears the token.
                SdkCore.appConfig.jwtAuth = new JwtAuth(authData);

                // Only Member tokens replace the session; other types keep the existing one.
                if (SdkCore.appConfig.jwtAuth.type.equals("Member"))
                    {
                    SdkCore.session = new User();
                    SdkCore.session.setMemberID(SdkCore.appConfig.jwtAuth.memberId);
                    }
                // The next refresh is scheduled only on this path; failed and skipped runs
                // schedule none here.
                DebugLog.info(JWTRefreshService.this, "successfully refreshed JDT");
                //schedule next time for refresh
                RegistrationManager.getInstance(getApplicationContext()).scheduleTokenRefresh();
                }
            catch (Exception ex)
                {
                SdkCore.appConfig.jwtAuth = null;
                DebugLog.error(JWTRefreshService.this, "tokenRefresh: Error: " + ex.getMessage());
                }
            }
        else
            {
            // Invalidate the tokens
            SdkCore.appConfig.jwtAuth = null;
            DebugLog
                .error(JWTRefreshService.this, "tokenRefresh: Error: " + apiCall.second);
            }
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
