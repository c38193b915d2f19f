/*
 * Finishes a call started by CallClickListener once the CALL_PHONE permission answer arrives. For
 * code 34567 it launches the stored intent with the click listener's action if the permission was
 * granted. Otherwise it clears the pending external action and shows a localized denial error
 * through the screen's presenter.
 */
package app.chat;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.gardafen.members.sdk.SdkCore;

class CallPermissionResultListener implements app.ui.PermissionResultListener {
    final CallClickListener callClickListener;
    final Intent intent;

    CallPermissionResultListener(CallClickListener callClickListener, Intent intent) {
        this.callClickListener = callClickListener;
        this.intent = intent;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        callClickListener.screen.activity.externalActionPending = true;
        if (requestCode == 34567) {
            // An empty results array, which Android delivers when the request is interrupted, is
            // treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callClickListener.screen.launchIntent(intent, callClickListener.action);
            } else {
                callClickListener.screen.activity.externalActionPending = false;
                callClickListener.screen.presenter.showError(SdkCore.listener.getLocalizedString("Phone permission denied"));
            }
        }
    }
}
