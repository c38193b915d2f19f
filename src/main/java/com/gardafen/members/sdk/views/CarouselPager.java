/*
 * Builds a ViewPager over a fixed set of page views that a provider creates once and an inner
 * adapter hands out. The pager's scroll callbacks feed the dot indicator and a position from 0 to
 * 1, and its state changes report dragging and settling. Auto-scroll is a runnable on the
 * main-thread handler that posts itself again: attaching schedules it, each step schedules the
 * next, and a touch or detaching cancels it. Unless the parent fixes the height, the pager takes
 * the height of its tallest page.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager of a carousel: shows the pages its provider builds, fills the dots of a page indicator as
 * it scrolls, and reports scrolling, position and page switches to listeners. With auto-scroll it
 * moves on by itself until the user touches it; with looping the auto-scroll goes from the last
 * page back to the first.
 */
public class CarouselPager extends ViewPager {

    private static final long AUTO_SCROLL_DELAY_MS = 5000;

    /**
     * Builds the page views.
     */
    public interface PageProvider {
        ArrayList<View> createPages();
    }

    public interface PageSwitchedListener {
        void onPageSwitched(int page);
    }

    private final boolean loop;
    private boolean autoScroll;
    private final List<View> pages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One runnable instance, so removeCallbacks can cancel exactly the pending auto-scroll step.
     */
    private final Runnable autoScrollStep = this::showNextPage;

    private CarouselView2.ScrollListener scrollListener;
    private CarouselView2.PositionChangedListener positionChangedListener;
    private PageSwitchedListener pageSwitchedListener;
    private PageDotsView pageIndicator;

    public CarouselPager(Context context, boolean autoScroll, boolean loop, PageProvider pageProvider) {
        super(context);

        this.autoScroll = autoScroll;
        this.loop = loop;

        // Pages are filled before the adapter is set, because the adapter reads this list for its
        // count and views.
        pages.addAll(pageProvider.createPages());
        setAdapter(new PagesAdapter());

        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                onPagerScrolled(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                if (pageSwitchedListener != null) {
                    pageSwitchedListener.onPageSwitched(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Dragging means the user moved the pager; idle means a scroll, whether swiped or
                // animated, has come to rest.
                if (state == SCROLL_STATE_DRAGGING && scrollListener != null) {
                    scrollListener.onScrolled();
                }
                if (state == SCROLL_STATE_IDLE && positionChangedListener != null) {
                    positionChangedListener.onPositionSettled();
                }
            }
        });
    }

    public void setOnScrollListener(CarouselView2.ScrollListener listener) {
        this.scrollListener = listener;
    }

    public void setOnPositionChangedListener(CarouselView2.PositionChangedListener listener) {
        this.positionChangedListener = listener;
    }

    public void setPageSwitchedListener(PageSwitchedListener listener) {
        this.pageSwitchedListener = listener;
    }

    public void setPageIndicator(PageDotsView pageIndicator) {
        this.pageIndicator = pageIndicator;
    }

    public int getCurrentPage() {
        return getCurrentItem();
    }

    public void setCurrentPage(int page) {
        // Jumps without animation, but the page-change listener still reports the new page.
        setCurrentItem(page, false);
    }

    public List<View> getPages() {
        // Returns the same list the adapter reads, not a copy.
        return pages;
    }

    /**
     * Measures a page again after its content (text or fonts) changed.
     */
    public void updatePage(View page) {
        // The pager is laid out again too, because its own height comes from its pages in
        // onMeasure.
        page.requestLayout();
        requestLayout();
    }

    /**
     * Takes a page view out of whatever group holds it.
     */
    public void detach(View page) {
        if (page.getParent() instanceof ViewGroup) {
            ((ViewGroup) page.getParent()).removeView(page);
        }
    }

    /**
     * Shows the current pages again from a new adapter, keeping the current page.
     */
    public void refresh() {
        int current = getCurrentItem();
        setAdapter(new PagesAdapter());
        // Clamps the old page to the new range: with 3 pages and page 5 before, it shows page 2;
        // with no pages it uses 0.
        setCurrentItem(Math.min(current, Math.max(pages.size() - 1, 0)), false);
    }

    private void onPagerScrolled(int position, float offset) {
        int count = pages.size();

        if (pageIndicator != null && count > 0) {
            // The dot of the page being left empties as the next one fills.
            float[] values = new float[count];
            // With 4 pages, position 1 and offset 0.25, the values are 0, 0.75, 0.25, 0.
            values[position] = 1f - offset;
            if (position + 1 < count) {
                values[position + 1] = offset;
            }
            pageIndicator.setDotValues(values);
        }

        // The check on more than one page keeps the division from being by zero. With 4 pages,
        // position 1 and offset 0.5, the result is 1.5 / 3 = 0.5.
        if (positionChangedListener != null && count > 1) {
            positionChangedListener.onPositionChanged((position + offset) / (count - 1));
        }
    }

    private void showNextPage() {
        int count = pages.size();
        // Returning without posting again ends the auto-scroll chain.
        if (!autoScroll || count < 2) {
            return;
        }

        int next = getCurrentItem() + 1;
        // With 3 pages and page 2 shown, next is 3, so it wraps to 0 when looping and otherwise
        // stops on the last page.
        if (next >= count) {
            if (!loop) {
                return;
            }
            next = 0;
        }
        setCurrentItem(next, true);
        // Each step schedules the next, five seconds after this one.
        handler.postDelayed(autoScrollStep, AUTO_SCROLL_DELAY_MS);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Any touch by the user ends the auto-scroll.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && autoScroll) {
            // Clearing the flag also stops onAttachedToWindow from starting auto-scroll again.
            autoScroll = false;
            handler.removeCallbacks(autoScrollStep);
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoScroll) {
            // Removing first keeps at most one step pending if the view is attached again.
            handler.removeCallbacks(autoScrollStep);
            handler.postDelayed(autoScrollStep, AUTO_SCROLL_DELAY_MS);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the pending step so no page change is scheduled while the pager is off screen.
        handler.removeCallbacks(autoScrollStep);
        super.onDetachedFromWindow();
    }

    /**
     * A ViewPager does not size itself to its pages, so the height is taken from the tallest page
     * when the parent leaves it open.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            // Pages are measured at the pager's inner width and with no height limit, so each
            // reports its natural height.
            int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
            int height = 0;
            for (View page : pages) {
                page.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height = Math.max(height, page.getMeasuredHeight());
            }
            // The tallest page plus vertical padding becomes an exact height for ViewPager's own
            // measuring.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height + getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private class PagesAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Each page view serves as its own key object, which instantiateItem returns.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View page = pages.get(position);
            // A view can have only one parent, so a page still held by another group is removed
            // before it is added here.
            detach(page);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }
}
