/*
 * Redraws a SeekBar by hand as a stepped scale: a filled track up to the thumb, one dot per
 * option, and option labels that drawLabels paints at a baseline chosen by the caller. Each option
 * sits at a multiple of stepSize on the 0 to getMax() progress range. Touch releases, setValue and
 * accessibility scrolls snap to the nearest step through an animation whose length grows with the
 * distance moved. The `answered` flag decides whether the thumb and highlighted dots are drawn and
 * whether getFieldValue and getFieldScore report a value. Sizes scale with SdkCore's font size
 * values and are recomputed by update().
 */
package com.gardafen.members.sdk.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.TextStyle;

import app.db.DrawableIds;
import app.ui.ColorUtils;
import app.ui.FontFactory;
import app.ui.FormField;

public final class ScaleSliderView extends SeekBar implements SeekBar.OnSeekBarChangeListener, FormField {
    private LinearLayout.LayoutParams layoutParams;
    boolean errorStatus;
    private int sidePadding;
    private int thumbOffset;
    private int verticalMargin;

    private SeekBarProgressListener progressListener;

    int stepSize, animationDuration;
    Field2 field;
    boolean answered;
    Context context;

    Paint trackPaint, selectedTrackPaint, dotPaint, strokePaint, progressPaint, labelPaint, thumbRingPaint;

    public ScaleSliderView(Context context, Field2 f) {
        super(context);
        trackPaint = new Paint();
        selectedTrackPaint = new Paint();
        thumbRingPaint  = new Paint();
        dotPaint = new Paint();
        strokePaint = new Paint();
        progressPaint = new Paint();
        labelPaint = new Paint();
        // This value is provisional and is replaced below once the option count is known.
        stepSize = 33;
        animationDuration = 400;
        errorStatus = false;
        this.context = context;
        this.field = f;

        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        updateLayoutParams();
        updatePadding();
        updateThumbOffset();

        if (field.params.contains("TDFieldOptionDefaultEmpty"))
            answered = false;
        else
            answered = true;

        // With the default max of 100 and 4 options, 100 / 3 is integer division, giving 33, so
        // steps fall at 0, 33, 66 and 99. Three options give 50. A single option divides by zero.
        stepSize = Math.round(getMax() / (field.options.size() - 1));
        setKeyProgressIncrement(stepSize);
        setOnSeekBarChangeListener(this);
        // The stock progress drawable is made invisible, because onDraw paints the track itself.
        getProgressDrawable().setAlpha(0);

        initPaints();
        setBackgroundResource(DrawableIds.sliderBackground);
    }

    /**
     * Fits when the first label's left edge stays 5px inside 0, the last label's right edge stays
     * 5px inside width plus twice the edge inset, and neighbouring labels are at least 10px apart.
     * The second loop runs size+1 times so that index size can test the right edge.
     */
    private boolean labelsFit(){
        float sliderWidth = getWidth() - sidePadding * 2;
        float sliderX;
        float sliderIndicatorHitbox = 5;
        float sliderIndicatorBuffer = 10;
        float [][] labelSpecs = new float[field.options.size()][2];

        for(int i = 0; i < field.options.size(); i++){
            FieldOption option = field.options.get(i);
            // Label centres use the same formula as drawLabels, thumb offset plus the step's share
            // of the track plus the edge inset, so the measured fit matches what gets drawn.
            sliderX = thumbOffset + (float)(snapToStep(i * stepSize) / (double)getMax() * sliderWidth) + getEdgeInset();
            labelSpecs[i][0] = sliderX;
            labelSpecs[i][1] = labelPaint.measureText(option.text)/2f;
        }

        // Check if the labels will overlap.
        for(int i = 0; i < field.options.size() + 1; i++){
            // Check the distance to the left of the slider bar
            if(i == 0){
                if(labelSpecs[i][0] - labelSpecs[i][1] - sliderIndicatorHitbox < 0) {
                    return false;
                }
            // Check the distance to the right of the slider bar.
            }else if(i == field.options.size()) {
                if ((getWidth() + (getEdgeInset() * 2)) - (labelSpecs[field.options.size() - 1][0] + labelSpecs[field.options.size() - 1][1]) - sliderIndicatorHitbox < 0) {
                    return false;
                }
            // Check distance between option labels
            }else{
                if(labelSpecs[i][0] - labelSpecs[i][1] - (labelSpecs[i - 1][0] + labelSpecs[i - 1][1]) - sliderIndicatorBuffer < 0){
                    return false;
                }
            }
        }

        return true;
    }

    private FieldOption getCurrentFieldOption() {
        // The index is size*(progress-1)/max, which rounds toward zero. With 4 options: progress 0
        // gives 0, 33 gives 1, 66 gives 2, and 99 or 100 give 3.
        return field.options.get(field.options.size() * (getProgress() - 1) / getMax());
    }

    private void updateLayoutParams() {
        // Height follows defaultFontSize while the top margin follows fontSize; the same edge
        // inset is used on both sides.
        layoutParams.height = Math.round(32f * SdkCore.defaultFontSize);
        verticalMargin = Math.round(20f * SdkCore.fontSize);

        layoutParams.setMargins(getEdgeInset(), verticalMargin, getEdgeInset(), 0);
        setLayoutParams(layoutParams);
    }

    private void updatePadding() {
        sidePadding = Math.round(16f * SdkCore.defaultFontSize);
        setPadding(sidePadding, 0, sidePadding, 0);
    }

    private void fitLabelText(){
        TextStyle.setFont(labelPaint, FontFactory.sliderOptionFont());

        // Without a parent the font is set but not shrunk, since the label measurements depend on
        // the view's width.
        if (getParent() == null)
            return;

        float targetSize = FontFactory.sliderOptionFont().getSize();
        // The text shrinks one unit at a time until the labels fit, stopping at size 15 even if
        // they still overlap.
        while(!labelsFit()
                 ) {
            if (targetSize <= 15)
                break;

            targetSize -= 1;
            labelPaint.setTextSize(targetSize);
        }

        if (getParent() != null)
            ((View) getParent()).invalidate();
    }

    private void updateThumbOffset() {
        thumbOffset = Math.round(16f * SdkCore.defaultFontSize);
        setThumbOffset(thumbOffset);
    }

    private void initPaints() {
        String color = field.color;

        if (color == null || color.isEmpty())
            color = "lightBlue";

        int primaryColor = ColorUtils.colorFromName(context, color);

        strokePaint.setStyle(Paint.Style.STROKE);

        updateStrokeWidth();

        strokePaint.setColor(primaryColor);
        strokePaint.setAntiAlias(true);

        dotPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        dotPaint.setColor(primaryColor);
        dotPaint.setAntiAlias(true);

        trackPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        trackPaint.setColor(ColorUtils.colorFromName(context, "gray"));
        trackPaint.setAntiAlias(true);

        selectedTrackPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // The error colour paint is used both for the error track and for the dots drawn over the
        // others in error state.
        selectedTrackPaint.setColor(ColorUtils.getErrorColor(context));
        selectedTrackPaint.setAntiAlias(true);

        thumbRingPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        thumbRingPaint.setColor(ColorUtils.colorFromName(context, "white"));
        thumbRingPaint.setAntiAlias(true);

        progressPaint.setColor(primaryColor);
        progressPaint.setAntiAlias(true);

        labelPaint.setColor(primaryColor);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setAntiAlias(true);

        // Label fitting comes last because it measures with labelPaint, which must already be set
        // up.
        fitLabelText();
    }

    public void animateToProgress(int targetProgress) {
        answered = true;

        int startProgress = getProgress();

        // 99 becomes 100 so that the top step, at 3 × 33, reaches the very end of the track.
        if (targetProgress == 99)
            targetProgress = 100;

        int distance = startProgress - targetProgress;

        if (distance < 0)
            distance *= -1;

        // stepSize / 2 is integer division: with step 33 halfStep is 16. A one-step move of 33
        // lasts 33/16 × 400 ≈ 825ms, and a move from 0 to 100 lasts 2500ms.
        double halfStep = stepSize / 2;
        double factor = (double) distance / halfStep;
        long duration = (long) (factor * animationDuration);
        ValueAnimator animator = ValueAnimator.ofInt(startProgress, targetProgress);

        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                ScaleSliderView.this.setProgress(val);
            }
        });

        animator.start();
    }

    public void animateToStep(int progress) {
        // Example: with step 33, 50/33 ≈ 1.52 rounds to 2, so the slider animates to 66.
        animateToProgress(snapToStep(progress));
    }

    public void drawLabels(Field2 f, Canvas canvas, int baseLine) {
        float sliderWidth = getWidth() - sidePadding * 2;
        float sliderX;

        for (int i = 0; i < f.options.size(); i++) {
            FieldOption option = f.options.get(i);

            sliderX = thumbOffset + (float)(snapToStep(i * stepSize) / (double)getMax() * sliderWidth) + getEdgeInset();
            canvas.drawText(option.text, sliderX, baseLine, labelPaint);

            // A preselected option is applied once: it marks the slider answered, animates to its
            // step and clears the flag so later draws do not repeat it.
            if (option.selected && ! answered) {
                answered = true;
                animateToStep(i * stepSize);
                option.selected = false;
            }
        }
    }

    public int getFieldScore() {
        // An unanswered slider scores 0; with no options the raw progress is the score.
        if (! answered) {
            return 0;
        } else if (field.options.size() > 0) {
            FieldOption option = getCurrentFieldOption();
            return option.score;
        } else {
            return getProgress();
        }
    }

    public Object getFieldValue() {
        // Returns null until answered, then the current option's value, or the raw progress when
        // there are no options.
        if (! answered)
            return null;

        if (field.options.size() > 0) {
            FieldOption option = getCurrentFieldOption();
            return option.value;
        } else {
            return getProgress();
        }
    }


    public Field2 getField() {
        return field;
    }

    @Override
    public void clear() {

    }

    @Override
    public void update() {
        // Same sequence as the constructor, rerun so sizes follow changed font scales;
        // fitLabelText is last because it measures at the new sizes.
        updateLayoutParams();
        updatePadding();
        updateThumbOffset();
        updateStrokeWidth();
        fitLabelText();
    }

    // BEGIN - SeekBar 
    synchronized protected void onDraw(Canvas canvas) {
        float sliderWidth = getWidth() - sidePadding * 2;
        int height = getHeight();
        // Unlike the label positions, the thumb and dots leave out the edge inset.
        float x = thumbOffset + (int)(getProgress() / (double)getMax() * sliderWidth);
        float centerY = height / 2.0f;
        // Example with a height of 96px: plain dot radius 16, highlighted dot 19.2 and thumb 32.
        float r = height / 6.0f;
        float thumbRadius = height / 3.0f;
        float selectedR = height / 5.0f;
        // Dividing by 100 assumes a max of 100, matching the 99-to-100 mapping in
        // animateToProgress.
        float endX = ((float) getProgress() / 100)*sliderWidth; // end point of filled slider

        // The filled part is twice as tall as the unfilled part (±3 versus ±1.5 ×
        // defaultFontSize). In error state a single error-coloured bar replaces the unfilled part.
        if (!errorStatus) {
            // track before thumb
            canvas.drawRect(
                    getLeft(),
                    centerY - (SdkCore.defaultFontSize * 3f),
                    getLeft() + endX,
                    centerY + (SdkCore.defaultFontSize * 3f),
                    progressPaint);

            // track after thumb
            canvas.drawRect(
                    getLeft() + endX,
                    centerY - (SdkCore.defaultFontSize * 1.5f),
                    getRight() - (getThumbOffset() * 2),
                    centerY + (SdkCore.defaultFontSize * 1.5f),
                    trackPaint);
        } else {
            // error track
            canvas.drawRect(
                    getLeft() + endX,
                    centerY - (SdkCore.defaultFontSize * 3f),
                    getRight() - (getThumbOffset() * 2),
                    centerY + (SdkCore.defaultFontSize * 1.5f),
                    selectedTrackPaint);
        }

        // draw dots!
        float sliderX;
        for (int i = 0; i < field.options.size(); i++) {

            sliderX = thumbOffset + (int)((stepSize * i)/ (double)getMax() * sliderWidth);

            // The dot exactly at the thumb gets a ring around a small dot, dots already passed get
            // a larger filled dot, and the rest, including every dot before any answer, stay small
            // and grey.
            if (getProgress() == stepSize * i  && answered) {
                canvas.drawCircle(sliderX, centerY, selectedR, strokePaint);
                canvas.drawCircle(sliderX, centerY, r, dotPaint);
            } else if (getProgress() >= stepSize * i && answered) {
                canvas.drawCircle(sliderX, centerY, selectedR, dotPaint);
            } else{
                canvas.drawCircle(sliderX, centerY, r, trackPaint);
            }

            // error dots while in error state
            if (errorStatus) {
                canvas.drawCircle(sliderX, centerY, selectedR, selectedTrackPaint);
            }
        }

        // draw big thumb once answered
        if (answered) {
            canvas.drawCircle(x, centerY, thumbRadius, strokePaint);
            // The white fill drawn over the stroked circle of the same radius leaves only the
            // stroke's outer half visible as a ring around the inner dot.
            canvas.drawCircle(x, centerY, thumbRadius, thumbRingPaint);
            canvas.drawCircle(x, centerY, r, dotPaint);
        }
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only the progress value reaches the listener; fromUser is not forwarded.
        if (progressListener != null) {
            progressListener.onProgressChanged(seekBar, progress);
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
        // Any touch counts as answering and clears the error colouring until setErrorStatus is
        // called again.
        if (! answered)
            answered = true;

        errorStatus = false;
    }

    public boolean performAccessibilityAction(int action, Bundle arguments) {
        // The base action runs first; the snapped animation then sets the final position. Forward
        // from unanswered picks the first step. Moves past either end are clamped by SeekBar's
        // range.
        boolean r = super.performAccessibilityAction(action, arguments);

        if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) {
            if (! isAnswered())
                animateToStep(0);
            else
                animateToStep(getProgress() + stepSize);
        } else if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
            animateToStep(getProgress() - stepSize);
        }

        return r;
    }

    public void sendAccessibilityEvent(int eventType) {
        // Selection and focus events are replaced by a spoken summary; all other events pass
        // through unchanged.
        if (eventType == AccessibilityEvent.TYPE_VIEW_SELECTED || eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
            if (isAnswered()) {
                String instructions = SdkCore.listener.getLocalizedString("Use volume keys to change selection.");
                // Example with step 33: progress 66 gives "Option 3 of 4", because 66/33+1 is 3
                // and round(100/33)+1 is 4.
                String location = SdkCore.listener.getLocalizedString("Option %s of %s.", (getProgress() / stepSize + 1), (Math.round(100/stepSize) + 1)) + " ";
                // Underscores in the value are spoken as spaces.
                String description = SdkCore.listener.getLocalizedString("Value") + ": " + (getFieldValue().toString()).replaceAll("_", " ") + ". ";

                announceForAccessibility(SdkCore.listener.getLocalizedString("Seekbar.") + " " + description + location + instructions);
            } else {
                String instructions = SdkCore.listener.getLocalizedString("Press volume up to make a selection.");

                announceForAccessibility(SdkCore.listener.getLocalizedString("Seekbar.") + " " + SdkCore.listener.getLocalizedString("No selection.") + " " + instructions);
            }
        }
        else {
            super.sendAccessibilityEvent(eventType);
        }
    }
    // END - SeekBar 

    public void onStopTrackingTouch(SeekBar seekBar) {
        // A finished drag snaps the thumb to the nearest step.
        animateToStep(getProgress());
    }


    private boolean isAnswered() {
        return answered;
    }

    private int snapToStep(int stepPosition) {
        // Float division before rounding picks the nearest step, not the one below: with step 33,
        // 20 snaps to 33.
        return Math.round(((float) stepPosition) / stepSize) * stepSize;
    }

    public void setErrorStatus(boolean error) {
        errorStatus = error;
    }

    public boolean isValid() {
        return isAnswered() && ! errorStatus;
    }

    private void updateStrokeWidth() {
        strokePaint.setStrokeWidth(SdkCore.defaultFontSize * 2f);
    }

    // Calling setProgress() directly will bypass all logic in animateToStep() and just position the
    // slider according to the value passed to setProgress()
    public void setValue(int progress) {
        // This goes through the snapping animation, so it also marks the slider answered.
        animateToStep(progress);
    }

    public void setOnSeekBarProgressChangeListener(SeekBarProgressListener l) {
        progressListener = l;
    }

    @Override
    public void setFieldValue(Object value) {

    }

    @Override
    public int getBottomMargin() {
        return 0;
    }
    public int getEdgeInset() {
        // This inset is both the horizontal margin and the offset added to label centres.
        return Math.round(15f * SdkCore.defaultFontSize);
    }
}
