package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A small text bubble shown next to a view, e.g. to explain a label when it is tapped.
 */
public class TooltipPopup extends PopupWindow {

    private final TextView textView;

    /**
     * @param dismissListener told when the bubble closes; may be null.
     */
    public TooltipPopup(Context context, PopupWindow.OnDismissListener dismissListener) {
        super(context);
        textView = new TextView(context);
        int padding = DimensionUtils.dpToPixels(context, 12f);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextColor(Color.WHITE);
        // The bubble wraps at 280dp, and the measure in show still applies this cap.
        textView.setMaxWidth(DimensionUtils.dpToPixels(context, 280f));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xE6181919);
        background.setCornerRadius(DimensionUtils.dpToPixels(context, 8f));
        textView.setBackground(background);

        setContentView(textView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A transparent background lets outside touches reach the window so it can close.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not focusable, so the window under the bubble keeps input focus, and with it any open
        // keyboard.
        setFocusable(false);
        if (dismissListener != null) {
            setOnDismissListener(dismissListener);
        }
    }

    /**
     * Shows text next to anchor: above it when above is set, below it otherwise. With
     * dismissOnTouch, a touch on the bubble or outside it closes the bubble.
     */
    public void show(View anchor, String text, boolean above, boolean dismissOnTouch) {
        textView.setText(text);
        // Set before showAsDropDown, because a PopupWindow reads these settings when it is shown.
        setOutsideTouchable(dismissOnTouch);
        // The one TextView is reused for every show, so null clears the click listener a previous
        // show set.
        textView.setOnClickListener(dismissOnTouch ? v -> dismiss() : null);

        // The bubble is measured before it is shown because the offset above needs its height.
        textView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // showAsDropDown puts the bubble's top at the anchor's bottom. Raising it by the anchor's
        // height plus its own puts its bottom at the anchor's top. For example, a 48px anchor and
        // a 100px bubble give -148.
        int yOffset = above ? -(anchor.getHeight() + textView.getMeasuredHeight()) : 0;
        showAsDropDown(anchor, 0, yOffset);
    }
}
