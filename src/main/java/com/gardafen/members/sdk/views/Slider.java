/*
 * Shows a slider field as a vertical LinearLayout: an optional bold title from FieldView placed at
 * index 0, above a ScaleSliderView that holds the value. Selecting an option maps its index onto
 * the slider's progress range, and value, validity and score are read back from the slider. Error
 * state is kept by a FieldErrorState and mirrored onto the slider. When the size changes, the
 * layout listener re-runs update, which re-applies the title font, the margins and the slider's
 * own update.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.db.Dimens;
import app.layout.FieldLayoutRenderer;
import app.ui.AppUtils;
import app.ui.FieldErrorState;
import app.ui.FontFactory;
import app.ui.FormField;
import app.ui.FormFieldValidator;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.TextStyle;

import fields.FieldView;

/**
 * Represents a Slider with display and input capabilities
 */
public final class Slider extends LinearLayout implements FormField, FormFieldValidator {
    public static String sliderTag = "slider";

    private Field2 field;
    private FieldView titleLayout;

    private ScaleSliderView seekBar;

    private int measuredWidth, measuredHeight;

    /**
     * Holds the error status and message; errors are also passed on to the slider for display.
     */
    private final FieldErrorState errorDelegate;

    public Slider(Context context, Field2 field) {
        super(context);
        this.field = field;
        this.field.view = this;

        errorDelegate = new FieldErrorState(field);

        setOrientation(LinearLayout.VERTICAL);
        applyLayoutParams();

        seekBar = new ScaleSliderView(context, field);
        if (SdkCore.debugMode) {
            seekBar.setContentDescription("_Slider_" + field.name);
        }
        field.view = this;
        addView(seekBar);

        addTitle();

        // Enabled so onDraw runs and the slider can draw its labels on this layout.
        setWillNotDraw(false);

        addOnLayoutChangeListener(this::onLayoutChanged);
    }

    /**
     * Attaches a Slider to the given {@param group}.
     *
     * @param context context
     * @param group   parent layout
     * @param field   object that contains layout and display information
     */
    public static boolean addField(Context context, ViewGroup group, Field2 field, int maxCount) {
        Slider sView = new Slider(context, field);
        // Always returns true, whatever maxCount is and whatever addViewToGroup does.
        FieldLayoutRenderer.helper.addViewToGroup(sView, group, maxCount);

        if (group instanceof ConstraintLayout) {
            FieldLayoutRenderer.helper.applyFieldPadding(context, field);
        }
        sView.invalidate();

        return true;
    }

    private void onLayoutChanged(View v, int left, int top, int right,
                                 int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // update calls applyLayoutParams, which asks for a new layout. Storing the new size
        // afterwards means that layout pass finds the same size and does not call update again.
        if (measuredWidth != getMeasuredWidth() || measuredHeight != getMeasuredHeight()) {
            update();
            measuredWidth = getMeasuredWidth();
            measuredHeight = getMeasuredHeight();
        }
    }

    private void applyTitleFont() {
        if (titleLayout == null || titleLayout.labelView == null) {
            return;
        }

        TextStyle.setFont(titleLayout.labelView, FontFactory.boldFont());
    }

    private void addTitle() {
        // A null or empty title creates no title view, and applyTitleFont then does nothing.
        if (field.title == null || field.title.isEmpty()) {
            return;
        }

        titleLayout = new FieldView(getContext(), field);
        titleLayout.setFocusable(false);
        if (field.params.contains("TDFieldOptionTextAlignCenter")) {
            titleLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        }

        titleLayout.labelView.setTextColor(Color.BLACK);
        applyTitleFont();

        // Inserted at index 0 so the title sits above the slider, which was added first.
        addView(titleLayout, 0);

        field.view = this;
    }

    protected void applyLayoutParams() {
        int horizontalMargin = getResources().getDimensionPixelSize(Dimens.fieldHorizontalMargin);

        if (field.isFooter()) {
            horizontalMargin = 0;
        }

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        int leftMargin = Math.round(field.padding.left * SdkCore.defaultFontSize) + horizontalMargin;
        int topMargin = Math.round(field.padding.top * SdkCore.defaultFontSize) + field.topMargin;
        int rightMargin = Math.round(field.padding.right * SdkCore.defaultFontSize) + horizontalMargin;
        // Field padding is a multiple of the font size. The bottom also adds 5 font sizes; for
        // example, with a font size of 16 and no padding the bottom margin is 80 px.
        int bottomMargin = Math.round(field.padding.bottom * SdkCore.defaultFontSize) + Math.round(5 * SdkCore.defaultFontSize);

        layoutParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);

        setLayoutParams(layoutParams);
    }

    @Override
    public int getBottomMargin() {
        // Reads the bottom margin written by applyLayoutParams, including the extra 5 font sizes.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getLayoutParams();
        return layoutParams.bottomMargin;
    }

    @Override
    public void update() {
        applyTitleFont();
        applyLayoutParams();
        if (seekBar != null) {
            seekBar.update();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (seekBar != null) {
            // The slider draws the option labels onto this layout's canvas, using its own top edge
            // as the reference.
            seekBar.drawLabels(field, canvas, seekBar.getTop());
        }
    }

    public void setCheckOnForOptionValue(String value) {
        // Fewer than two options return early, because the progress formula divides by options
        // minus one.
        if (field.options.size() < 2) {
            return;
        }

        for (int i = 0; i < field.options.size(); i++) {
            FieldOption option = field.options.get(i);
            if (option.value.equals(value)) {
                // Maps the option index evenly onto 0 to max; with 5 options, index 2 and max 100,
                // progress = 2 / 4 × 100 = 50. An unknown value leaves the progress unchanged.
                int progress = Math.round((float) field.options.indexOf(option)
                        / ((float) field.options.size() - 1) * seekBar.getMax());

                // Marks the slider answered before the progress is set.
                seekBar.answered = true;
                seekBar.setProgress(progress);

                break;
            }
        }
    }

    @Override
    public void setErrorStatus(boolean shouldDisplay) {
        errorDelegate.setErrorStatus(shouldDisplay);

        seekBar.setErrorStatus(shouldDisplay);
        seekBar.invalidate();
    }

    @Override
    public void setFieldValue(Object object) {
        // Only String values are applied, matched against option values; other types are ignored.
        if (object instanceof String) {
            String value = (String) object;
            setCheckOnForOptionValue(value);
        }
    }

    @Override
    public Object getFieldValue() {
        return seekBar.getFieldValue();
    }

    @Override
    public boolean isValid() {
        return seekBar.isValid();
    }

    @Override
    public void clear() {

    }

    @Override
    public Field2 getField() {
        return field;
    }

    @Override
    public boolean hasError() {
        return errorDelegate.hasError();
    }

    public int getFieldScore() {
        return seekBar.getFieldScore();
    }

    @Override
    public void setErrorMessage(String errorMessage) {
        errorDelegate.setErrorMessage(errorMessage);
    }

    @Override
    public String getFieldErrorMessage() {
        // Builds a localised "missing" message from the formatted title.
        return SdkCore.listener.getLocalizedString("%s field is missing", AppUtils.formatTitle(getField().title));
    }

    @Override
    public FormErrorModel getFormErrorModel() {
        return errorDelegate.getFormErrorModel();
    }

    public void setOnSeekBarProgressChangeListener(SeekBarProgressListener listener) {
        seekBar.setOnSeekBarProgressChangeListener(listener);
    }
}
