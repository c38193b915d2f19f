package com.gardafen.members.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * The vertical scroll view holding a screen's items. A listener set here hears every scroll
 * change.
 */
public class ScreenScrollView extends ScrollView {

    private CarouselView2.ScrollListener scrollListener;

    public ScreenScrollView(Context context) {
        super(context);
    }

    public ScreenScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This overloads View.setOnScrollChangeListener with another listener type; a platform
     * listener set through the View method is kept separately.
     */
    public void setOnScrollChangeListener(CarouselView2.ScrollListener listener) {
        this.scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (scrollListener != null) {
            // This runs on every change, whether from touch or from code, and the listener gets no
            // offsets.
            scrollListener.onScrolled();
        }
    }

    private boolean scrollLocked;

    /** Stops the view from scrolling by touch (e.g. while a result list lies over it). */
    public void lockScroll() {
        scrollLocked = true;
    }

    public void unlockScroll() {
        scrollLocked = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While locked, this never takes a gesture over from its children, so they still get their
        // touches.
        return !scrollLocked && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While locked, no touch is consumed here, so drags never scroll the view; scrolling from
        // code still works.
        return !scrollLocked && super.onTouchEvent(ev);
    }
}
