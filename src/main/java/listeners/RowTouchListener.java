package listeners;

import android.view.View;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import app.tablerows.TableRowData;

/**
 * Accessibility delegate of a list row: the row is read with its data's accessibility label,
 * when there is one, and announced as a button.
 */
public class RowTouchListener extends AccessibilityDelegateCompat {

    private final View row;
    private final TableRowData rowData;

    public RowTouchListener(View row, TableRowData rowData) {
        this.row = row;
        this.rowData = rowData;
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
        super.onInitializeAccessibilityNodeInfo(host, info);

        String label = rowData.getAccessibilityLabel();
        // An empty label leaves whatever description the default handling set.
        if (!label.isEmpty()) {
            info.setContentDescription(label);
        }
        // The row is announced as a button whatever its real class is, and its clickability
        // follows the row view.
        info.setClassName(android.widget.Button.class.getName());
        info.setClickable(row.isClickable());
    }
}
