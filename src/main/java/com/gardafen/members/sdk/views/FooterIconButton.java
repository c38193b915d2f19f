/*
 * Builds a footer button as a LinearLayout holding an optional icon followed by an optional bold
 * label, both set up from a Field2. The icon is a fixed drawable for two field names, or else a
 * drawable looked up by the field's image name; the label exists only when the title is non-empty.
 * The container takes focus and touches: while a click action listener is set, onTouchEvent
 * toggles a pressed look and, on release, triggers the click listener, which passes the field to
 * field.clickActionListener. As a FormField it holds no value.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.accessibility.FormTextLabelAccessibility;
import app.db.Dimens;
import app.db.DrawableIds;
import app.layout.FieldLayoutRenderer;
import app.ui.ColorUtils;
import app.ui.FontFactory;
import app.ui.FormField;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.TextStyle;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

import androidx.core.view.ViewCompat;

/**
 * Represents a simple footer button with an icon and a label, which leverages the common tapping behavior
 */
public final class FooterIconButton extends LinearLayout implements FormField {
    public static String footerIconButtonName = "footerIconButton";

    private Field2 field;
    private ImageView iconView;
    private FormTextLabelTextView labelView;
    private Context context;

    private int textColor = Color.BLACK;

    /**
     * Forwards a click to the field's action listener and does nothing when no listener is set.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (field.clickActionListener != null) {
                field.clickActionListener.onClick(field);
            }
        }

    };

    /**
     * Constructs a new instance
     *
     * @param context  Context to launch from
     * @param field field
     */
    public FooterIconButton(Context context, Field2 field) {
        super(context);
        this.context = context;
        this.field = field;
        // The field keeps a reference back to this view.
        this.field.view = this;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Alignment options are checked in the order center, right, left, and the first match
        // wins. With none of them the default gravity is kept.
        if (field.params.contains("TDFieldOptionCenter")) {
            params.gravity = Gravity.CENTER_HORIZONTAL;
        } else if (field.params.contains("TDFieldOptionRight")) {
            params.gravity = Gravity.RIGHT;
        } else if (field.params.contains("TDFieldOptionLeft")) {
            params.gravity = Gravity.LEFT;
        }

        setLayoutParams(params);

        setGravity(Gravity.CENTER_VERTICAL);
        // name values
        if (field.name.equals("activateButton")) {
            setIconResource(DrawableIds.activateIcon);
        } else if (field.name.equals("loginButton")) {
            setIconResource(DrawableIds.loginIcon);
        } else {
           // image values
            int resId = context.getResources().getIdentifier(field.image.toLowerCase().replace("-", "_"), "drawable", context.getPackageName());
            if (resId != 0) {
                setIconResource(resId);
            }
        }

        // Text colour, also used for the pressed state
        if (field.textColor.isEmpty() == false) {
            // Computed before the label is built because the label's colour and the pressed state
            // both use it.
            textColor = ColorUtils.colorFromName(context, field.textColor);
        }

        // With an empty title labelView stays null; the content description, the accessibility
        // delegate and the label's pressed colour and font are then skipped.
        if (!field.title.isEmpty()) {
            labelView = new FormTextLabelTextView(context, field);
            labelView.setText(field.title);
            if (SdkCore.debugMode) {
                labelView.setContentDescription("_FooterIconButton|" + field.title);
            }
            applyLabelFont();
            int ph = getResources().getDimensionPixelSize(Dimens.footerLabelPaddingLeft);
            labelView.setPadding(ph, getResources().getDimensionPixelSize(Dimens.footerLabelPaddingTop), 0, 0);
            labelView.refreshSpans();
            // Clears any click listener on the label so taps are handled by the container.
            labelView.setOnClickListener(null);
            addView(labelView);
            labelView.setLayoutParams(
                    new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            labelView.setTextColor(textColor);
        }

        // The container takes the focus
        setFocusable(true);
        // All accessibility should be done on the label
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        if (labelView != null) {
            setContentDescription(labelView.getContentDescription());
        }
        setOnClickListener(clickListener);
        setBackgroundResource(DrawableIds.footerButtonBackground);

        if (labelView != null) {
            // The accessibility delegate needs the label, so it is set only when a label exists.
            ViewCompat.setAccessibilityDelegate(this, new FormTextLabelAccessibility(this, field, labelView));
        }
    }

    /**
     * Creates and appends the icon view. It is called in the constructor before the label is
     * added, so the icon comes first in the row. Field.color, when non-empty, tints the icon.
     */
    private void setIconResource(int resId) {
        iconView = new ImageView(context);
        LayoutParams iconParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        iconView.setLayoutParams(iconParams);
        iconView.setImageResource(resId);
        iconView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);

        if (field.color.isEmpty() == false) {
            int color = ColorUtils.colorFromName(context, field.color);
            iconView.setColorFilter(color);
        }

        addView(iconView);
    }

    /**
     * Adds a footer icon button to the parent {@param group}
     *
     * @param context context
     * @param group   parent layout
     * @param field   the field to add to the layout
     */
    public static boolean addField(Context context, ViewGroup group, Field2 field, int maxCount) {
        boolean added;

        FooterIconButton footerIconButton = new FooterIconButton(context, field);
        // Returns the result of addFieldToGroup; padding is applied only for ConstraintLayout
        // parents.
        added = FieldLayoutRenderer.helper.addFieldToGroup(context, group, maxCount, footerIconButton, field);

        if (group instanceof ConstraintLayout) {
            FieldLayoutRenderer.helper.applyFieldPadding(context, field);
        }

        return added;
    }

    private void applyLabelFont() {
        TextStyle style = FontFactory.fieldBodyFont().inBold();

        // When TextStyle.limitFontScale(field) is true, setFont gets an extra 1.2F argument.
        if (TextStyle.limitFontScale(field)) {
            TextStyle.setFont(labelView, style, 1.2F);
        } else {
            TextStyle.setFont(labelView, style);
        }
    }

    /**
     * Pressed: the icon drops to 0.55 alpha and the label switches to
     * ColorUtils.toOpaque(textColor). Released: both return to their normal values. Each part is
     * skipped when it was never created.
     */
    private void setPressedState(boolean pressed) {
        if (pressed) {
            if (iconView != null) {
                iconView.setAlpha(0.55f);
            }
            if (labelView != null) {
                labelView.setTextColor(ColorUtils.toOpaque(textColor));
            }
        } else {
            if (iconView != null) {
                iconView.setAlpha(1);
            }
            if (labelView != null) {
                labelView.setTextColor(textColor);
            }
        }
    }

    @Override
    public void clear() {

    }

    @Override
    public void setFieldValue(Object value) {

    }

    @Override
    public Object getFieldValue() {
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without an action listener, the default View touch handling is used.
        if (field.clickActionListener == null) {
            return super.onTouchEvent(event);
        }

        // DOWN and MOVE show the pressed look, and every other action clears it, so UP and CANCEL
        // both restore the normal look.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            setPressedState(true);

        } else {
            setPressedState(false);
        }

        // Only UP fires the click, through callOnClick and the click listener. Returning true
        // consumes every event while a listener is set.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            callOnClick();
        }

        return true;
    }

    @Override
    public Field2 getField() {
        return field;
    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    @Override
    public void update() {
        // Only the label has a font to refresh.
        if (labelView != null) {
            applyLabelFont();
        }
    }
}
