/*
 * Shows a field's text as HTML in a WebView form row and, when the row sits inside a ScrollView,
 * scrolls it to keep the focused element visible during keyboard navigation. The constructor links
 * itself to the field and calls loadHtml, which normalizes field.text in place, wraps it in a body
 * with a fixed font style and loads it. onAttachedToWindow finds the enclosing ScrollView and
 * creates a WebFocusTracker once. dispatchKeyEvent then calls scrollToCursor on key release, using
 * the tracker's focused rectangle. setFieldValue, update and clear do nothing, so the value read
 * back comes only from field.text.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.gardafen.members.sdk.data.Field2;

import app.layout.FieldLayoutRenderer;
import app.ui.FocusViewUtils;
import app.ui.FormField;
import app.ui.WebFocusTracker;

import java.io.UnsupportedEncodingException;

public final class HtmlTextFieldView extends WebView implements FormField {
    public static String typeName = "htmlTextField";

    /**
     * 16 dp in pixels, taken from the system display density. It shrinks the visible scroll area
     * at top and bottom and is also the gap kept when scrolling.
     */
    private final int padding = (int) (16 * Resources.getSystem().getDisplayMetrics().density);
    private final Rect visibleRect = new Rect();
    private final Rect scrollBounds = new Rect();
    private Field2 field;
    private ScrollView scrollView;
    private WebFocusTracker scrollListener;
    private String html;

    public HtmlTextFieldView(Context context, Field2 field) {
        super(context);
        this.field = field;
        this.field.view = this;

        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        getSettings().setDefaultTextEncodingName("utf-8");
        setWebChromeClient(new WebChromeClient());
        loadHtml();
    }

    // Normalizes quotes, special characters and markup of the HTML content
    private void normalizeHtml() {
        html = html.replaceAll("\u2018", "'");
        html = html.replaceAll("\u2019", "'");
        html = html.replaceAll(Character.toString((char) 160), " ");
        html = html.replaceAll(Character.toString((char) 169), "&copy;");
        html = html.replaceAll("<img src=\"../../graphics/global/hdr_ftrAdamlogo.gif\" width=\"77\" height=\"15\" border=\"0\" alt=\"adam.com\" />", "");
        html = html.replace("E\"));\n", "\n");
        // Emphasis tags become bold tags, so text marked with em renders bold.
        html = html.replaceAll("<em>", "<b>");
        html = html.replaceAll("</em>", "</b>");
    }

    public static boolean create(Context context, ViewGroup group, Field2 field, int padding) {
        HtmlTextFieldView textField = new HtmlTextFieldView(context, field);

        FieldLayoutRenderer.ViewHelper viewHelper = FieldLayoutRenderer.helper;
        viewHelper.addViewToGroup(textField, group, padding);
        viewHelper.applyFieldPadding(context, field);
        return true;
    }

    /**
     * The tracker's rectangle is offset by this view's top before it is compared with the scroll
     * viewport. Example: scrollY 1000, height 800 and padding 48 give bounds 1048..1752. A focused
     * rect 1700..1800 moving down gives y = 1800 - 704 = 1096, and scrolling to 1048 leaves its
     * bottom 48 px above the viewport edge.
     */
    private void scrollToCursor(boolean down) {
        // scrollView is only set in onAttachedToWindow, where a tracker is also created, so past
        // this guard scrollListener is non-null.
        if (scrollView == null) return;

        visibleRect.set(scrollListener.fetchFocusedRect());
        visibleRect.offset(0, this.getTop());

        scrollBounds.set(scrollView.getScrollX(), scrollView.getScrollY(),
                scrollView.getScrollX() + scrollView.getWidth(),
                scrollView.getScrollY() + scrollView.getHeight());

        // Shrinks the bounds by padding at top and bottom, so an element touching the edge still
        // counts as out of view.
        scrollBounds.inset(0, padding);

        if (scrollBounds.contains(visibleRect)) return;

        // Going down aligns the element's bottom with the lower inset edge, and going up aligns
        // its top with the upper one. Subtracting padding below gives that margin.
        int y = down ?
                visibleRect.bottom - scrollBounds.height() :
                visibleRect.top;

        scrollView.smoothScrollTo(0, y - padding);
    }

    private void loadHtml() {
        html = field.text;

        normalizeHtml();

        // The normalized text is written back to the field, so getFieldValue and later loads see
        // the normalized form.
        field.text = html;

        String content = "<body>"+ field.text + "</body><style>body{font-family:'Effra-Regular'; font-size: 15px;}</style>";

        String encoding;
        String mimeType;
        boolean inputIsBase64Encoded;

        // Encoding the page as base64 keeps characters such as '#' and '%' from being read as URL
        // syntax by loadData. The plain branch only runs if UTF-8 is reported unsupported.
        try {
            encoding = Base64.encodeToString(content.getBytes("UTF-8"), Base64.DEFAULT);
            mimeType = "text/html; charset=utf-8";
            inputIsBase64Encoded = true;
        } catch (final UnsupportedEncodingException e) {
            encoding = content;
            mimeType = "text/html";
            inputIsBase64Encoded = false;
        }

        if (inputIsBase64Encoded) {
            loadData(encoding, mimeType, "base64");
        } else {
            loadData(encoding, mimeType, "utf-8");
        }
    }

    /**
     * A null argument keeps the current content. Otherwise the new text replaces field.text and
     * goes through the same normalization and load.
     */
    public void setHtmlData( String status){
        if(status != null) {
            field.text = status;
            loadHtml();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The WebView handles the key first, and scrolling only follows on key release when a
        // ScrollView is present.
        boolean result = super.dispatchKeyEvent(event);
        if (scrollView == null) return result;
        if (event.getAction() != KeyEvent.ACTION_UP) return result;

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (event.hasNoModifiers()) {
                    scrollToCursor(false);
                }
                break;
            // Tab moves forward and scrolls down, while Shift+Tab moves back and scrolls up.
            case KeyEvent.KEYCODE_TAB:
                if (event.hasNoModifiers()) {
                    scrollToCursor(true);
                } else if (event.hasModifiers(KeyEvent.META_SHIFT_ON)) {
                    scrollToCursor(false);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (event.hasNoModifiers()) {
                    scrollToCursor(true);
                }
                break;
        }

        return result;
    }

    @Override
    public void setLayerType(int layerType, Paint paint) {
        // Layer type changes are ignored.
    }

    @Override
    public void setFieldValue(Object object) {

    }

    @Override
    public void update() {

    }

    @Override
    public void clear() {

    }

    @Override
    public Field2 getField() {
        return field;
    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    @Override
    public Object getFieldValue() {
        // Empty text is reported as no value.
        return field.text.isEmpty() ? null : field.text;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The ScrollView ancestor is looked up on each attach, but the tracker is created only
        // once and kept across detach.
        scrollView = FocusViewUtils.findParentOfClass(this, ScrollView.class);

        if (scrollView != null && scrollListener == null) {
            scrollListener = new WebFocusTracker(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only the ScrollView reference is dropped, which disables scrolling until the view is
        // attached again.
        scrollView = null;
    }
}
