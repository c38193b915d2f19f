/*
 * Image view that, whenever its measured height changes and its parent's layout params are
 * LinearLayout params, rewrites the parent's top margin: it pulls the parent up by half the amount
 * the image exceeds the minimum image space, then adds the field's bottom padding converted from
 * dp to pixels.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.data.Field2;

import app.db.Dimens;

public final class LinearMarginImageView extends ImageView {

    private Field2 field;
    private int lastHeight;

    public LinearMarginImageView(Context context, Field2 field) {
        super(context);
        this.field = field;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Recomputes only when the height changes; because lastHeight starts at 0, a zero height
        // never triggers it.
        if (getMeasuredHeight() != lastHeight) {
            lastHeight = getMeasuredHeight();

            // if implemented in a linear layout, offset according to field padding
            ViewParent parent = getParent();
            if (parent != null && parent instanceof LinearLayout) {
                LinearLayout layout = (LinearLayout) parent;
                if (layout.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
                    float minImageSpace = getResources().getDimension(Dimens.minImageSpace);
                    float fieldBottomPad = field.padding.bottom * getResources().getDisplayMetrics().density;
                    // Example: height 120 px, minimum space 80 px, bottom padding 8 dp at density
                    // 2 gives adjust -20 and top margin -20 + 16 = -4.
                    int marginAdjust = -Math.round((lastHeight - minImageSpace) / 2.0F);
                    params.topMargin = marginAdjust + Math.round(fieldBottomPad);
                }
            }
        }
    }
}
