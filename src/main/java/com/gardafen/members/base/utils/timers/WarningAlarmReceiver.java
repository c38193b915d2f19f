/*
 * Starts WarningTimerAlarmService when the session warning alarm fires, unless MainActivity has
 * switched session timers off.
 */
package com.gardafen.members.base.utils.timers;

import android.content.Context;
import android.content.Intent;

import com.gardafen.members.sdk.MainActivity;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class WarningAlarmReceiver extends WakefulBroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {

    // While suppressSessionTimers is set, the alarm is dropped and no warning is sent.
    if (MainActivity.suppressSessionTimers)
      return;
    Intent sendIntent = new Intent(context, WarningTimerAlarmService.class);
    // From Android O on, the service is started in the foreground; it calls startForeground as its
    // first step.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      context.startForegroundService(sendIntent);
    } else {
      // pre-O behavior.
      WakefulBroadcastReceiver.startWakefulService(context, sendIntent);
    }


  }


}
