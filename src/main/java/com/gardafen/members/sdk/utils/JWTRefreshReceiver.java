package com.gardafen.members.sdk.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.legacy.content.WakefulBroadcastReceiver;

public final class JWTRefreshReceiver extends WakefulBroadcastReceiver
    {

    @Override public void onReceive(Context context, Intent intent)
        {
        // On O and later nothing is started, and the wakeful intent is never completed here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            {
            // the refresh service is only started below API level 26
            Intent serviceIntent = new Intent(context, JWTRefreshService.class);
            WakefulBroadcastReceiver.startWakefulService(context, serviceIntent);
            }
        }
    }
