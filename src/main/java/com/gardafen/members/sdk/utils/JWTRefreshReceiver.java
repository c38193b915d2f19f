/*
 * Starts JWTRefreshService on each broadcast: as a foreground service on Android O and later,
 * otherwise through startWakefulService, which holds a wake lock until the service calls
 * completeWakefulIntent.
 */
package com.gardafen.members.sdk.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.legacy.content.WakefulBroadcastReceiver;

public final class JWTRefreshReceiver extends WakefulBroadcastReceiver
    {

    @Override public void onReceive(Context context, Intent intent)
        {
        Intent serviceIntent = new Intent(context, JWTRefreshService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
            context.startForegroundService(serviceIntent);
            }
        else
            {
            WakefulBroadcastReceiver.startWakefulService(context, serviceIntent);
            }
        }
    }
