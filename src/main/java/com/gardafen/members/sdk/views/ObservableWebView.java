package com.gardafen.members.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that tells a callback when its content has been scrolled to the end.
 */
public class ObservableWebView extends WebView {

    public interface ScrollCallback {
        void onScrollEnd();
    }

    private ScrollCallback scrollCallback;

    public ObservableWebView(Context context) {
        super(context);
    }

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollCallback(ScrollCallback scrollCallback) {
        this.scrollCallback = scrollCallback;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // The content height is in CSS pixels, so it is scaled to view pixels before comparing.
        float contentBottom = getContentHeight() * getResources().getDisplayMetrics().density;
        // The 1px slack absorbs rounding in the scaled height. This fires on every scroll change
        // while the view is at the end, not just once.
        if (scrollCallback != null && t + getHeight() >= contentBottom - 1) {
            scrollCallback.onScrollEnd();
        }
    }
}
