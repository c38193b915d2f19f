/*
 * Builds and draws a call-to-action button field. The constructor reads a Field2 to set margins,
 * colours, title, icon tint and shape, and the static addField creates a button and hands it to
 * FieldLayoutRenderer.helper. The shape depends on the view placed before it: when that view is
 * also a CallToActionButton whose field is not marked last, the earlier button is flagged rounded
 * and this one circular. onMeasure caches the size, stroke width and corner radius and discards
 * the outline; onDraw rebuilds the outline when needed, then fills and strokes it. An optional
 * value TextView is created on the first setValueText call and positioned with a ConstraintSet.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.db.Dimens;
import app.db.DrawableIds;
import app.db.ViewIds;
import app.ui.DimensionUtils;
import app.format2.ConstraintFlowVisibility;
import app.layout.FieldLayoutRenderer;
import app.layout.TextAlignment2;
import app.ui.AppUtils;
import app.ui.ColorUtils;
import app.ui.FontFactory;
import app.ui.ShapePathFactory;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.TextStyle;

/**
 * View that represents a Call to Action button as a field.
 */
public final class CallToActionButton extends CtaButton {
    public static String settingsButtonName = "settingsButton";
    /**
     * Field given to the constructor. When it is null the constructor stops right after enabling
     * drawing, and the thickness and radius helpers fall back to resource and SdkCore defaults.
     */
    private Field2 field;
    /**
     * Outline paint. The constructor sets stroke style and miter joins, and onMeasure sets its
     * width whenever the size changes.
     */
    private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Outline shared by the background fill and the stroke. Null means stale: onDraw calls
     * updatePath to rebuild it before drawing.
     */
    private Path outlinePath;
    /**
     * Created only when the field layout names a background colour; while it is null onDraw draws
     * the stroke alone.
     */
    private Paint backgroundPaint;

    private int textColor = Color.BLACK;

    /**
     * Last measured size, compared in onMeasure so that stroke width, corner radius and outline
     * are recomputed only when the size actually changes.
     */
    private int measuredWidth, measuredHeight;
    private boolean isRounded;
    private boolean isCircular;
    private float strokeWidth;
    private float cornerRadius;

    private TextView valueView;

    public CallToActionButton(Context context, Field2 field) {
        super(context, field);
        this.field = field;
        // Called before the null check so onDraw runs even for a button without a field, since
        // layouts skip onDraw by default.
        setWillNotDraw(false);

        if (field == null) {
            return;
        }

        // Border width in pixels; it is subtracted from the top margin below.
        int padding = getResources().getDimensionPixelSize(Dimens.ctaBorderWidth);
        int margin = getResources().getDimensionPixelSize(Dimens.fieldHorizontalMargin);

        // Footer fields get no horizontal margin, so only the field padding is left.
        if (field.isFooter()) {
            margin = 0;
        }

        strokePaint.setStyle(Paint.Style.STROKE);

        strokePaint.setStrokeJoin(Paint.Join.MITER);

        if (field.layout != null && field.layout.backgroundColor != null) {
            backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            int bgColor = ColorUtils.colorFromName(context, field.layout.backgroundColor);
            backgroundPaint.setColor(bgColor);
        }

        // An empty colour name falls back to a fixed stroke colour; otherwise the name is resolved
        // through ColorUtils.
        if (field.color.isEmpty()) {
            strokePaint.setColor(-5658199);
        } else {
            int color = ColorUtils.colorFromName(context, field.color);
            strokePaint.setColor(color);
        }

        // Padding values are multiples of SdkCore.defaultFontSize and each side is rounded on its
        // own; for example left 0.5 with a font size of 16 gives 8 px plus the margin, and the top
        // also adds field.topMargin and subtracts the border width.
        int leftMargin = Math.round(field.padding.left * SdkCore.defaultFontSize) + margin;
        int topMargin = Math.round(field.padding.top * SdkCore.defaultFontSize) + field.topMargin - padding;
        int rightMargin = Math.round(field.padding.right * SdkCore.defaultFontSize) + margin;
        int bottomMargin = Math.round(field.padding.bottom * SdkCore.defaultFontSize);
        getLinearLayoutParams().setMargins(leftMargin, topMargin, rightMargin, bottomMargin);

        setLayoutParams(getLinearLayoutParams());


        if (field.textColor.isEmpty() == false) {
            textColor = ColorUtils.colorFromName(context, field.textColor);
        }

        String fieldTitle = field.title;

        // Label text, colour and fonts are applied only for a non-empty title. In debug mode the
        // content description combines the field name with the upper-cased title.
        if (!fieldTitle.isEmpty()) {
            // Set title
            getLabel().setText(fieldTitle);
            getLabel().setTextColor(textColor);
            applyFonts();

            if (SdkCore.debugMode) {
                setContentDescription("_CallToActionButton_" + field.name + "|" + fieldTitle.toUpperCase());
            }
        }

        // Icon tint priority: a non-empty String "iconColor" value, then a non-empty field text
        // colour, then "lightGray". A non-String value counts as missing.
        Object iconColorValue = AppUtils.getFieldValue(field, "iconColor");
        String iconColorOption;
        if (!(iconColorValue instanceof String) || (iconColorOption = (String) iconColorValue).isEmpty()) {
            iconColorOption = "lightGray";
            if (!field.textColor.isEmpty()) {
                iconColorOption = field.textColor;
            }
        }

        // Tint the icon with the icon colour
        getIcon().setColorFilter(ColorUtils.colorFromName(context, iconColorOption));

        Pair<Field2, View> chainedButtonData = AppUtils.getPreviousFieldAndView(field);
        Field2 otherButtonField = chainedButtonData.first;
        View otherButton = chainedButtonData.second;
        boolean isChainable = isChainable(otherButtonField, otherButton);

        // The earlier button was already constructed, so flagging it rounded here changes its
        // outline the next time that outline is built.
        if (isChainable) {
            // The previous button gets the rounded shape
            CallToActionButton otherCtaButton = (CallToActionButton) otherButton;
            otherCtaButton.setRounded();
            // This button gets the circular shape
            setCircular();
        } else {
            // Not chained to a previous button, so just apply the standard background
            applyDefaultBackground();
        }

        // Replaces only the left and right padding with 24 dp and keeps the current top and bottom
        // padding.
        int horizontalPadding = DimensionUtils.dpToPx(24);
        setPadding(horizontalPadding, getPaddingTop(), horizontalPadding, getPaddingBottom());
        setTextAlign(TextAlignment2.LEFT);
    }

    /**
     * A layout border thickness is a multiple of the font size, for example 0.125 × 16 = 2 px.
     * Without one, the ctaBorderWidth dimension is used.
     */
    private float computeBorderThickness() {
        if (field != null && field.layout != null && field.layout.borderThickness != null) {
            return field.layout.borderThickness * SdkCore.defaultFontSize;
        } else {
            return getResources().getDimension(Dimens.ctaBorderWidth);
        }
    }

    /**
     * Insets the outline by half the stroke so that the centred stroke stays inside the bounds. A
     * circular button gets a bottom-rounded path with radius half the font size, but when it is
     * also rounded a plain rect path replaces it. A rounded-only button gets a top-rounded path,
     * and any other button a rounded rect.
     */
    private void updatePath() {
        float halfStroke = strokeWidth / 2;
        if (isCircular) {
            float mainCircularRadius = SdkCore.defaultFontSize / 2;
            outlinePath = ShapePathFactory.createBottomRoundedPath(measuredWidth, measuredHeight, mainCircularRadius, cornerRadius);
            if (isRounded) {
                outlinePath = ShapePathFactory.createRectPath(measuredWidth, measuredHeight, halfStroke);
            }
        } else if (isRounded) {
            outlinePath = ShapePathFactory.createTopRoundedPath(measuredWidth, measuredHeight, halfStroke, cornerRadius);
        } else {
            outlinePath = ShapePathFactory.createRoundedRectPath(measuredWidth, measuredHeight, halfStroke, cornerRadius);
        }
    }

    /**
     * Same pattern as the border thickness: a layout multiple of the font size, otherwise
     * SdkCore.getCachedPixelSize().
     */
    private float computeCornerRadius() {
        if (field != null && field.layout != null && field.layout.cornerRadius != null) {
            return field.layout.cornerRadius * SdkCore.defaultFontSize;
        } else {
            return SdkCore.getCachedPixelSize();
        }
    }

    /**
     * Adds the call to action button to the given parent {@param group}

     *
     * @param context context
     * @param group   parent layout
     * @param field   call to action field
     */
    public static boolean addField(Context context, ViewGroup group, Field2 field, int maxCount) {
        boolean added;
        // An empty image name is replaced by a default icon name before construction, so the
        // button always has one.
        if (TextUtils.isEmpty(field.image)) {
            field.image = "icn_carrot_fwd_12";
        }

        CallToActionButton callToActionButton = new CallToActionButton(context, field);
        // The result of addFieldToGroup is returned unchanged; field padding is applied afterwards
        // only for ConstraintLayout parents.
        added = FieldLayoutRenderer.helper.addFieldToGroup(context, group, maxCount, callToActionButton, field);

        if (group instanceof ConstraintLayout) {
            FieldLayoutRenderer.helper.applyFieldPadding(context, field);
        }

        return added;
    }

    /**
     * Called on the previous button by a later button's constructor. The flag is read when the
     * outline is next built, on the first draw or after a size change.
     */
    private void setRounded() {
        isRounded = true;
        applyDefaultBackground();
    }

    private void setCircular() {
        isCircular = true;
        applyDefaultBackground();
    }

    /**
     * Does nothing until setValueText has created the value view. It clones the current
     * constraints, sizes the view to wrap its content, chains it vertically between the two anchor
     * ids, centres it horizontally and adds an 8 dp margin, then writes the set back.
     */
    private void layoutValueView() {
        if (valueView == null) {
            return;
        }

        int valueViewId = valueView.getId();
        androidx.constraintlayout.widget.ConstraintSet constraintSet = new androidx.constraintlayout.widget.ConstraintSet();
        constraintSet.clone(this);

        constraintSet.constrainWidth(valueViewId, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        constraintSet.constrainHeight(valueViewId, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        constraintSet.addToVerticalChain(valueViewId, ViewIds.valueTopAnchor, ViewIds.valueBottomAnchor);
        constraintSet.centerHorizontally(valueViewId, ConstraintLayout.LayoutParams.PARENT_ID);
        constraintSet.setMargin(valueViewId, 6, DimensionUtils.dpToPx(8));

        constraintSet.applyTo(this);
        ConstraintFlowVisibility.setReferencedVisibility(constraintSet, this);
    }

    /**
     * The value view always uses the field body font. The label font is chosen by the result of
     * SdkCore.loadPixelSize().
     */
    private void applyFonts() {
        if (valueView != null) {
            TextStyle.setFont(valueView, FontFactory.fieldBodyFont());
        }
        if (SdkCore.loadPixelSize()) {
            TextStyle.setFont(getLabel(), FontFactory.cellToActionButtonFont());
        } else {
            TextStyle.setFont(getLabel(), FontFactory.fieldBodyFont());
        }
    }

    @Override
    public int getBottomMargin() {
        int margin = 0;
        // Only fields carrying "TDFieldOptionIsLast" get the extra bottom margin; all others
        // return 0.
        if (field.params.contains("TDFieldOptionIsLast")) {
            margin = getResources().getDimensionPixelSize(Dimens.lastFieldBottomMargin);
        }
        return margin;
    }

    /**
     * Adds or updates the text view for the given input and visual presentation info
     *
     * @param value The string to show in the text view
     */
    public void setValueText(String value, int textColor, boolean emphasis) {
        // The first call creates the value view with a generated id and adds it as a child before
        // layoutValueView, because the ConstraintSet can only place a view that is already a
        // child. Later calls reuse the view.
        if (valueView == null) {
            int id = View.generateViewId();

            valueView = new TextView(getContext());
            valueView.setId(id);
            addView(valueView);

            layoutValueView();

            applyFonts();
        }

        valueView.setText(value);
        valueView.setTextColor(textColor);

        // Replaces the typeface set by applyFonts with a bold or light variant of the body font,
        // depending on emphasis.
        TextStyle style = FontFactory.fieldBodyFont();

        if (emphasis) {
            valueView.setTypeface(style.inBold().getTypeface());
        } else {
            valueView.setTypeface(style.inLight().getTypeface());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (outlinePath == null) {
            updatePath();
        }

        // The fill is drawn before the stroke so the border stays on top.
        if (backgroundPaint != null) canvas.drawPath(outlinePath, backgroundPaint);
        canvas.drawPath(outlinePath, strokePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A first measure always differs from the initial 0 × 0, so the thickness, radius and
        // outline are computed at least once before drawing.
        if (measuredWidth != getMeasuredWidth() || measuredHeight != getMeasuredHeight()) {
            measuredWidth = getMeasuredWidth();
            measuredHeight = getMeasuredHeight();
            strokeWidth = computeBorderThickness();
            strokePaint.setStrokeWidth(strokeWidth);
            cornerRadius = computeCornerRadius();
            outlinePath = null; // Recreate the path
        }
    }

    /**
     * Used for unchained buttons and by both setRounded and setCircular.
     */
    private void applyDefaultBackground() {
        setBackgroundResource(DrawableIds.ctaButtonBackground);
    }

    /**
     * The previous field is read only when the previous view is a CallToActionButton. A previous
     * field marked "TDFieldOptionIsLast" stops chaining.
     */
    private boolean isChainable(Field2 field, View view) {
        return view instanceof CallToActionButton && !(field.params.contains("TDFieldOptionIsLast"));
    }

    @Override
    public void update() {
        // Re-applies fonts, for example after a font setting changes.
        applyFonts();
    }
}
