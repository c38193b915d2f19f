/*
 * A black TextView in the field header font, with side margins, that accessibility services report
 * as a heading. init sets the color, font, wrap-content layout params with horizontal margins, and
 * the accessibility delegate. update reapplies the font and the margins to that same layout params
 * object. It is bound to no field: getField and getFieldValue return null, and setFieldValue and
 * clear do nothing.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.TextStyle;

import app.db.Dimens;
import app.ui.FontFactory;
import app.ui.FormField;

public final class StyledTextView extends TextView implements FormField {

    private LinearLayout.LayoutParams layoutParams;

    public StyledTextView(Context context) {
        super(context);

        init();
    }

    /**
     * Reuses the layoutParams created in init, so it must not run before init has set them.
     * Passing them back through setLayoutParams makes the new margins take effect.
     */
    private void applyMargins() {
        int horizontalMargin = getResources().getDimensionPixelSize(Dimens.horizontalMargin);
        layoutParams.setMargins(horizontalMargin, 0, horizontalMargin, 0);
        setLayoutParams(layoutParams);
    }

    private void init() {
        setTextColor(Color.BLACK);

        applyFont();

        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        applyMargins();

        // Adjusts the accessibility node info of this view
        ViewCompat.setAccessibilityDelegate(StyledTextView.this, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // Every accessibility node of this view is marked as a heading.
                info.setHeading(true);
            }
        });
    }

    @Override
    public void update() {
        applyFont();
        applyMargins();
    }

    private void applyFont() {
        TextStyle.setFont(StyledTextView.this, FontFactory.fieldHeaderFont());
    }


    @Override
    public Field2 getField() {
        return null;
    }

    @Override
    public void setFieldValue(Object object) {

    }

    @Override
    public void clear() {

    }

    /**
     * Spacing below this header comes from the textBottomMargin dimension resource.
     */
    @Override
    public int getBottomMargin() {
        return getResources().getDimensionPixelSize(Dimens.textBottomMargin);
    }

    @Override
    public String getFieldValue() {
        return null;
    }
}
