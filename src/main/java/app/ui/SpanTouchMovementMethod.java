/*
 * Highlights a HighlightableLinkSpan in a TextView while it is pressed. A field holds the pressed
 * span across touch events. Down finds, highlights and selects the span, and moving off it
 * cancels. Any other action clears the state and, if the span is still pressed, hands the event to
 * LinkMovementMethod.
 */
package app.ui;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

import com.gardafen.members.sdk.views.HighlightableLinkSpan;

/**
 * Implementation of {@link LinkMovementMethod} that tracks styles for spans being touched.
 */
public final class SpanTouchMovementMethod extends LinkMovementMethod {

    /**
     * Null whenever no span is pressed; set on down and reset by the move and final branches.
     */
    private HighlightableLinkSpan pressedSpan;

    private HighlightableLinkSpan findTouchedSpan(TextView widget, Spannable buffer, MotionEvent event) {
        // Padding is removed and scroll added so the point is in layout coordinates before it is
        // mapped to a line and a character offset.
        final int touchX = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        final int touchY = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();

        final Layout layout = widget.getLayout();
        final int line = layout.getLineForVertical(touchY);
        final int touchCharOffset = layout.getOffsetForHorizontal(line, touchX);

        final HighlightableLinkSpan[] courseSpans = buffer.getSpans(touchCharOffset, touchCharOffset, HighlightableLinkSpan.class);
        // Only the first span found at the offset is used, and only if the offset really lies
        // inside it.
        if (courseSpans.length > 0 && isOffsetInSpan(touchCharOffset, buffer, courseSpans[0])) {
            return courseSpans[0];
        } else {
            return null;
        }
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pressedSpan = findTouchedSpan(widget, buffer, event);
            if (pressedSpan != null) {
                pressedSpan.setHighlighted(true);
                Selection.setSelection(buffer, buffer.getSpanStart(pressedSpan), buffer.getSpanEnd(pressedSpan));
            }

        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            final HighlightableLinkSpan touchedSpan = findTouchedSpan(widget, buffer, event);
            if (pressedSpan != null && touchedSpan != pressedSpan) {
                pressedSpan.setHighlighted(false);
                pressedSpan = null;
                Selection.removeSelection(buffer);
            }

        } else {

            // A touch that slid off its span has already cleared pressedSpan, so
            // LinkMovementMethod never sees its release.
            if (pressedSpan != null) {
                pressedSpan.setHighlighted(false);
                super.onTouchEvent(widget, buffer, event);
            }

            pressedSpan = null;
            Selection.removeSelection(buffer);
        }
        // Every event is consumed, whatever branch ran.
        return true;
    }

    private boolean isOffsetInSpan(int offset, Spannable buffer, Object span) {
        // Both ends are inclusive, so an offset equal to the span's end still counts as inside.
        return offset >= buffer.getSpanStart(span) && offset <= buffer.getSpanEnd(span);
    }
}
