package app.ui;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Rect;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/// Tracker to detect the focused rect of the web view.
public final class WebFocusTracker {
  private final WebView webView;
  private final ReentrantLock lock;
  private final Condition condition;

  private final FocusJsInterface focusRectReceiver;


  @SuppressLint("SetJavaScriptEnabled")
  public WebFocusTracker(WebView webView) {
    this.webView = webView;
    this.lock = new ReentrantLock();
    this.condition = lock.newCondition();
    this.focusRectReceiver = new FocusJsInterface(
            lock,
            condition,
            Resources.getSystem().getDisplayMetrics().density
    );

    // Enable javascript and register the other end of the bridge, through which the active element's
    // bounds will be returned.
    webView.getSettings().setJavaScriptEnabled(true);
    webView.addJavascriptInterface(focusRectReceiver, FocusJsInterface.class.getSimpleName());
  }


  // Fetch the focused rect of the web page. The rect describes the location of the active element,
  // scaled to pixels.
  public Rect fetchFocusedRect() {
    // The lock is taken before the script is sent, so updateFocusedRect, which needs the same
    // lock, cannot signal until await releases it. This stops the signal from being lost.
    lock.lock();
    try {
      webView.loadUrl(
            "javascript:(function() {" +
              "   let active = window.document.activeElement;" +
              "   let rect = active.getBoundingClientRect();" +
              // Send the focused rect through the focus receiver.
              "   FocusJsInterface.updateFocusedRect(rect.left, rect.top, rect.right, rect.bottom);" +
              "})()"
      );
      // Waits at most one second, and the timeout result is ignored. If the page never answers,
      // the previous rect or an empty rect is returned.
      condition.await(1, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      DebugLog.error(this, "Getting the focused rect from a web page was interrupted. "
              + e.getMessage());
    }
    lock.unlock();
    // This returns the receiver's shared Rect rather than a copy. Later updates change the object
    // the caller already holds.
    return focusRectReceiver.getFocusedRect();
  }


  private final static class FocusJsInterface {
    private final Rect focusedRect = new Rect();

    private final ReentrantLock lock;
    private final Condition condition;
    private final float density;

    public FocusJsInterface(ReentrantLock lock, Condition condition, float density) {
      this.lock = lock;
      this.condition = condition;
      this.density = density;
    }

    @JavascriptInterface
    // Safely set the bounds of the focused rect.
    public void updateFocusedRect(String left, String top, String right, String bottom) {
      lock.lock();
      try {
        // The bounds from JavaScript are in CSS pixels and are multiplied by the system density to
        // give device pixels. Example: a left of 10.5 at density 2 becomes 21.
        focusedRect.set(
                (int) (Float.parseFloat(left) * density),
                (int) (Float.parseFloat(top) * density),
                (int) (Float.parseFloat(right) * density),
                (int) (Float.parseFloat(bottom) * density));
      } catch (NumberFormatException e) {
        DebugLog.error(this, "The received bounds of the focused rect can't be parsed. "
                + e.getMessage());
        focusedRect.setEmpty();
      }
      // The waiting thread is signalled even when parsing fails, so it wakes with an empty rect
      // instead of waiting out the timeout.
      condition.signalAll();
      lock.unlock();
    }

    public Rect getFocusedRect() { return this.focusedRect; }
  }
}
