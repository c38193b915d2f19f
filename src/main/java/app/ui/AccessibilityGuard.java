/*
 * View accessibility delegate that keeps screen-reader focus off the view while the app's
 * accessibility mode is on. Hover and focus events are dropped, and focus actions are refused.
 */
package app.ui;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;

public class AccessibilityGuard extends View.AccessibilityDelegate {
    @Override
    public void sendAccessibilityEvent(View host, int eventType){
        // Hover and focus events are swallowed while the app's accessibility mode is on
        if ((eventType == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER || eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) && MainActivity.instance.isAccessibilityEnabled()){
            return;
        }
        super.sendAccessibilityEvent(host, eventType);
    }

    @Override
    public boolean performAccessibilityAction(View host, int action, Bundle args){
        // Returning false reports the focus action as not performed. Focus is also refused when
        // SdkCore.piwikReady is set, even if accessibility mode is off.
        if (action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS && (MainActivity.instance.isAccessibilityEnabled() || SdkCore.piwikReady)){
            return false;
        }
        return super.performAccessibilityAction(host, action, args);
    }
}
