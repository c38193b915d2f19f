/*
 * On each layout of a newly added section, makes it visible and starts a 150 ms decelerating slide
 * from -175 font units to 0. SlideUpdateListener moves the section's first rows each frame, and
 * SlideEndListener then moves all of its rows into the list container.
 */
package app.screens;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.SdkCore;

class SectionSlideListener implements View.OnLayoutChangeListener{
    final RowListScreen screen;
    final LinearLayout layout;

    SectionSlideListener(RowListScreen screen, LinearLayout layout){
        this.screen = screen;
        this.layout = layout;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom){
        layout.setVisibility(View.VISIBLE);
        //Slide the new rows into place
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(-175f * SdkCore.defaultFontSize, 0f);
        valueAnimator.setDuration(150);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.start();
        valueAnimator.addUpdateListener(new SlideUpdateListener(this));
        valueAnimator.addListener(new SlideEndListener(this));
        // While the section still has zero height the listener stays attached, so a later layout
        // starts another slide.
        if(layout.getHeight() != 0){
            layout.removeOnLayoutChangeListener(this);
        }
    }
}
