package listeners;

import android.os.Bundle;
import android.view.View;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

/**
 * Accessibility delegate of a view inside a list row: activating the child activates the row, so
 * the child acts as part of the row.
 */
public class ChildTouchListener extends AccessibilityDelegateCompat {

    private final View child;
    private final View row;

    public ChildTouchListener(View child, View row) {
        this.child = child;
        this.row = row;
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
        super.onInitializeAccessibilityNodeInfo(host, info);

        // The child reports itself clickable exactly when the row is, and it offers a click action
        // only then, so a screen reader never announces a click that would do nothing.
        info.setClickable(row.isClickable());
        if (row.isClickable()) {
            info.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK);
        }
    }

    @Override
    public boolean performAccessibilityAction(View host, int action, Bundle args) {
        // Only a click on the child itself goes to the row, and the row's click result is
        // returned. Every other action keeps the default handling.
        if (host == child && action == AccessibilityNodeInfoCompat.ACTION_CLICK) {
            return row.performClick();
        }
        return super.performAccessibilityAction(host, action, args);
    }
}
