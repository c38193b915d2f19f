package com.gardafen.members.sdk.views;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * Link span drawn in its own colour that shows a light background of that colour while pressed.
 * SpanTouchMovementMethod sets the pressed state; subclasses handle the click.
 */
public abstract class HighlightableLinkSpan extends ClickableSpan {

    private final int linkColor;
    private boolean highlighted;

    public HighlightableLinkSpan(int linkColor) {
        this.linkColor = linkColor;
    }

    public void setHighlighted(boolean highlighted) {
        // Takes effect at the next redraw of the text.
        this.highlighted = highlighted;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // Replaces the colour super set. For an opaque colour, the pressed alpha is 255 / 5 = 51.
        ds.setColor(linkColor);
        // The pressed background is the link colour at a fifth of its alpha.
        ds.bgColor = highlighted
                ? Color.argb(Color.alpha(linkColor) / 5, Color.red(linkColor), Color.green(linkColor), Color.blue(linkColor))
                : Color.TRANSPARENT;
    }
}
