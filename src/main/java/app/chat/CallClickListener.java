/*
 * Places a phone call to a fixed number when a field is clicked. If CALL_PHONE is already granted,
 * the screen launches the call intent together with the action. Otherwise a
 * CallPermissionResultListener holding the same intent is installed, an external action is marked
 * pending, and the permission is requested under code 34567, which that listener checks.
 */
package app.chat;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.views.ClickActionListener;

class CallClickListener implements ClickActionListener {
    final BaseScreen screen;
    final String phoneNumber;
    final Action action;

    CallClickListener(BaseScreen screen, String phoneNumber, Action action) {
        this.screen = screen;
        this.phoneNumber = phoneNumber;
        this.action = action;
    }

    @Override
    public void onClick(Field2 clickedField) {
        final Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
        intent.setData(Uri.parse("tel:" + phoneNumber));
        boolean hasCallPhonePermission = screen.activity.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;

        if (hasCallPhonePermission) {
            screen.launchIntent(intent, action);

        } else {
            // The result listener is installed before requestPermissions so that the answer for
            // code 34567 reaches a listener able to launch the stored intent.
            screen.activity.setPermissionResultListener(new CallPermissionResultListener(this, intent));
            screen.activity.externalActionPending = true;
            screen.activity.requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 34567);

        }
    }
}
