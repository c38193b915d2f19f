package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import app.layout.CaptionTextStyles;

/**
 * A NumberPicker whose owner is told each time the user settles on a value: when a fling or drag
 * of the wheel comes to rest, or when a tap on an arrow changes the value.
 */
public class ObservableNumberPicker extends NumberPicker {

    public interface OnNumberPickerActionListener {
        void onNumberPickerAction();
    }

    private OnNumberPickerActionListener actionListener;
    private boolean scrolling;

    public ObservableNumberPicker(Context context) {
        this(context, null);
    }

    public ObservableNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener((picker, scrollState) -> {
            boolean wasScrolling = scrolling;
            // Any state other than idle counts as moving, whether a touch scroll or a fling.
            scrolling = scrollState != OnScrollListener.SCROLL_STATE_IDLE;
            // Fires once when moving turns idle. A touch scroll, then a fling, then idle reports
            // just once.
            if (wasScrolling && !scrolling && actionListener != null) {
                actionListener.onNumberPickerAction();
            }
        });
        setOnValueChangedListener((picker, oldValue, newValue) -> {
            // While the wheel moves the value passes many entries; only the resting one counts.
            if (!scrolling && actionListener != null) {
                actionListener.onNumberPickerAction();
            }
        });
    }

    public void setOnNumberPickerActionListener(OnNumberPickerActionListener listener) {
        actionListener = listener;
    }

    /**
     * The selected index.
     */
    public int getPosition() {
        return getValue();
    }

    /**
     * Moves the wheel to the index without telling the listener.
     */
    public void setPosition(int position) {
        // NumberPicker.setValue does not call the value-change listener, so no action is reported.
        setValue(position);
    }

    /**
     * Gives the picker's text the form field font.
     */
    public void applyFont() {
        Typeface typeface = CaptionTextStyles.captionRegular.getFont().getTypeface();
        // Only the picker's EditText children take the typeface. invalidate then redraws with it.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof EditText) {
                ((EditText) child).setTypeface(typeface);
            }
        }
        invalidate();
    }
}
