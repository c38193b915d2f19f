/*
 * Builds a 56dp title bar in code. Back and close buttons sit at the start and end edges, an icon
 * sits just before the close button, and a centered layout holds a single-line bold title. A logo
 * image is centered over that title area. The buttons, icon and logo start hidden, and callers
 * show them through the public fields. Every size goes through dp, so the bar scales with display
 * density.
 */
package app.chat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.db.ViewIds;

/**
 * The title bar a navigator shows above its screens: a back button on the left, a close button on
 * the right, and in the middle the title area (title text, or the logo image).
 */
public class ScreenHeader extends RelativeLayout {

    public final ImageButton backButton;
    public final ImageButton closeButton;
    // The middle area; it holds the title and any subtitle added below it.
    public final RelativeLayout titleLayout;
    public final TextView titleView;
    public final ImageView logoImage;
    public final ImageView iconView;

    public ScreenHeader(Context context) {
        super(context);
        int height = dp(56);
        // Setting layout params here lets a parent that adds the header without params keep it
        // 56dp tall and full width.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        setMinimumHeight(height);

        backButton = new ImageButton(context);
        backButton.setId(View.generateViewId());
        backButton.setImageResource(android.R.drawable.ic_media_previous);
        backButton.setBackgroundColor(Color.TRANSPARENT);
        backButton.setContentDescription("Back");
        // Hidden with GONE until a caller shows it, so nothing is drawn on the left by default.
        backButton.setVisibility(GONE);
        LayoutParams backParams = new LayoutParams(dp(48), dp(48));
        backParams.addRule(ALIGN_PARENT_START);
        backParams.addRule(CENTER_VERTICAL);
        addView(backButton, backParams);

        closeButton = new ImageButton(context);
        // The generated id must be set before iconParams uses it, because START_OF can only anchor
        // to a view that has an id.
        closeButton.setId(View.generateViewId());
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setContentDescription("Close");
        closeButton.setVisibility(GONE);
        LayoutParams closeParams = new LayoutParams(dp(48), dp(48));
        closeParams.addRule(ALIGN_PARENT_END);
        closeParams.addRule(CENTER_VERTICAL);
        addView(closeButton, closeParams);

        iconView = new ImageView(context);
        iconView.setVisibility(GONE);
        LayoutParams iconParams = new LayoutParams(dp(40), dp(40));
        iconParams.addRule(START_OF, closeButton.getId());
        iconParams.addRule(CENTER_VERTICAL);
        addView(iconView, iconParams);

        titleLayout = new RelativeLayout(context);
        LayoutParams titleLayoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLayoutParams.addRule(CENTER_IN_PARENT);
        addView(titleLayout, titleLayoutParams);

        titleView = new TextView(context);
        // The id a message room's subtitle is placed below.
        titleView.setId(ViewIds.navigationTitle);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(Color.BLACK);
        // Caps the title at the display width minus 112dp (two 48dp buttons plus 16dp) so a long
        // title ends in an ellipsis. For example, a 720px display at density 2 gives 496px.
        titleView.setMaxWidth(getResources().getDisplayMetrics().widthPixels - dp(112));
        LayoutParams titleParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(CENTER_HORIZONTAL);
        titleLayout.addView(titleView, titleParams);

        logoImage = new ImageView(context);
        logoImage.setVisibility(GONE);
        // Added to the header, not to titleLayout, so when shown it overlaps the title in the
        // center rather than stacking with it.
        LayoutParams logoParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(32));
        logoParams.addRule(CENTER_IN_PARENT);
        addView(logoImage, logoParams);
    }

    private int dp(int value) {
        // Rounds rather than truncates, so at density 2.625, dp(56) gives 147px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public void hide() {
        // INVISIBLE rather than GONE keeps the bar's height, so content laid out below it does not
        // shift.
        setVisibility(INVISIBLE);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void setTitle(String title) {
        // Null clears the text instead of being passed to the TextView.
        titleView.setText(title != null ? title : "");
    }
}
