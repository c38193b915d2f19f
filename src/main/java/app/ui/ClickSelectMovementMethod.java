/*
 * A link movement method that moves the selection onto a clickable span each time it is attached
 * to text. Attaching it again with a link already selected steps to the next link.
 */
package app.ui;

import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.widget.TextView;

public class ClickSelectMovementMethod extends LinkMovementMethod
{
    private static ClickSelectMovementMethod instance;

    /**
     * With a non-empty selection, it picks the earliest span that starts after the selection's
     * start. With no selection or a bare caret, it picks the earliest span overall, and on equal
     * starts the first span found wins. Example: spans 5–10 and 20–25 with selection 5–10 give
     * 20–25. If no span qualifies, the selection is left unchanged.
     */
    private void selectClosestSpan(Spannable widget)
    {
        ClickableSpan[] clickableSpans = widget.getSpans(0, widget.length(), ClickableSpan.class);

        int selStart = Selection.getSelectionStart(widget);
        int selEnd = Selection.getSelectionEnd(widget);

        int min = Math.min(selStart, selEnd);
        int max = Math.max(selStart, selEnd);

        int spanStarts = Integer.MAX_VALUE;
        int spanEnds = Integer.MAX_VALUE;

        for (ClickableSpan span : clickableSpans)
        {
            int spanStart = widget.getSpanStart(span);
            if (spanStart <= min && min != max)
                continue;

            if (spanStart < spanStarts)
            {
                spanStarts = spanStart;
                spanEnds = widget.getSpanEnd(span);
            }
        }

        if (spanEnds < Integer.MAX_VALUE)
        {
            Selection.setSelection(widget, spanStarts, spanEnds);
        }
    }

    /**
     * Returns one shared instance, created on first use.
     */
    public static MovementMethod getInstance()
    {
        if (instance == null)
            instance = new ClickSelectMovementMethod();

        return instance;
    }

    @Override
    public void initialize(TextView widget, Spannable text)
    {
        super.initialize(widget, text);
        selectClosestSpan(text);
    }


}
