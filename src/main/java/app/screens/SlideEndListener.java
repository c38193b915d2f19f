/*
 * When a section's slide ends, lifts its rows out, removes the section and inserts the rows, in
 * order, at the section's former index, so paged rows become direct children of the list like the
 * first page.
 */
package app.screens;

import android.animation.Animator;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

class SlideEndListener implements Animator.AnimatorListener {
    final SectionSlideListener listener;

    SlideEndListener(SectionSlideListener listener){
        this.listener = listener;
    }

    @Override
    public void onAnimationStart(Animator animator) {

    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // If removeRows already emptied and removed the section, the index is -1 and no views are
        // copied, so nothing is re-added.
        int indexInContainer = listener.screen.listContainer.indexOfChild(listener.layout);
        List<View> views = new ArrayList<>();
        for (int index = 0; index < listener.layout.getChildCount(); index++) {
            views.add(listener.layout.getChildAt(index));
        }
        listener.layout.removeAllViews();
        listener.screen.listContainer.removeView(listener.layout);

        for (View view : views) {
            listener.screen.listContainer.addView(view, indexInContainer);
            indexInContainer++;
        }
    }

    @Override
    public void onAnimationCancel(Animator animator) {

    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }
}
