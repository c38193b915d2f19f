/*
 * Stand-in for the in-process broadcast helper the video-room screen uses (s0.LocalBroadcasts as
 * the app names it; not served). It hands on to androidx LocalBroadcastManager (served), the bus
 * on which WaitingRoomPollingService sends the consult status.
 */
package s0;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class LocalBroadcasts {
    private final LocalBroadcastManager mManager;

    private LocalBroadcasts(Context context) {
        mManager = LocalBroadcastManager.getInstance(context);
    }

    public static LocalBroadcasts getInstance(Context context) {
        return new LocalBroadcasts(context);
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        mManager.registerReceiver(receiver, filter);
    }
}
