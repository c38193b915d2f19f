/*
 * Draws a vertical line on the content layout from the center of the first bullet field to the
 * center of the last. onViewCreated picks the two end views and computeProgressMax sets the fade
 * threshold. onScrollProgress and onEvent each replace the layout's drawHook with a lambda holding
 * a fixed opacity and invalidate the layout, and drawConnector does the drawing when the hook
 * runs. onScreenSet styles linePaint and turns on drawing for the layout.
 */
package app.screens;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import app.chat.BaseScreen;
import app.chat.ScreenNavigator;
import app.db.Dimens;

import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.BulletFieldView;

import java.util.HashMap;

import app.events.AppEvent;
import app.events.EventSource;

/**
 * Draws a connector line on the content view, between the first and the last
 * bullet field views of the screen.
 * While the scroll progress is below progressMax the line is drawn fully transparent;
 * above it, the line fades in with the progress. On any event the line is drawn fully opaque.
 */
public final class ConnectorLineScreen extends BaseScreen
{
    /**
     * Scroll percentage at which the fade starts; computeProgressMax only raises it from 0, to the
     * largest AnimTag start among the bullet fields.
     */
    private float progressMax = 0;
    private Paint linePaint = new Paint();
    private View firstView = null, lastView = null;
    private Rect visibleRect = new Rect();

    public ConnectorLineScreen()
    {
    }

    /**
     * alphaPercentage runs from 0 to 1 and becomes a 0..255 paint alpha, so 0.5 gives
     * Math.round(127.5) = 128.
     */
    private void drawConnector(Canvas canvas, float alphaPercentage)
    {
        linePaint.setAlpha(Math.round(alphaPercentage * 255));
        // X position of the line in pixels: half of the connector width plus the inset.
        float connectorWidth = activity.getResources().getDimensionPixelSize(Dimens.connectorWidth) / 2f +
                activity.getResources().getDimensionPixelSize(Dimens.connectorInset);
        // Child centers are measured in window coordinates, whole even where the scroll view clips
        // them, so the content view's visible top is subtracted to bring them into its space.
        contentLayout.getGlobalVisibleRect(visibleRect);
        float parentTop = visibleRect.top, y1 = 0, y2 = 0;
        int[] location = new int[2];
        // With no bullet fields both ends stay at the same y, giving a zero-length line.
        if (firstView != null)
        {
            firstView.getLocationInWindow(location);
            y1 = location[1] + firstView.getHeight() / 2f - parentTop;
        }
        if (lastView != null)
        {
            lastView.getLocationInWindow(location);
            y2 = location[1] + lastView.getHeight() / 2f - parentTop;
        }

        // Adding the scroll offset turns positions measured from the visible top into positions
        // measured from the top of the scrolled content.
        if (scrollView != null)
        {
            y1 += scrollView.getScrollY();
            y2 += scrollView.getScrollY();
        }
        canvas.drawLine(connectorWidth, y1, connectorWidth, y2, linePaint);
    }

    @Override
    public void onViewCreated()
    {
        // Only direct children count; the first BulletFieldView found becomes firstView and each
        // later one overwrites lastView, so a lone bullet field is both ends.
        for (int i = 0; i < contentLayout.getChildCount(); i++)
        {
            View child = contentLayout.getChildAt(i);
            if (child instanceof BulletFieldView)
            {
                if (firstView == null)
                    firstView = child;
                lastView = child;
            }
        }
    }

    @Override
    public void onScrollProgress(float scrollPercentage)
    {
        if (scrollPercentage < progressMax)
            contentLayout.drawHook = (canvas) -> drawCollapsed(canvas);
        else
        {
            // Maps progressMax..100 onto 1..0, and drawAnimated uses 1 - progress as alpha: with
            // progressMax 40 and a scroll of 70, progress is 30 / 60 = 0.5 and the line is drawn
            // at half opacity.
            float progress = (100 - scrollPercentage) / (100 - progressMax);
            contentLayout.drawHook = (canvas) -> drawAnimated(progress, canvas);
        }
        contentLayout.invalidate();
    }

    @Override
    public void onEvent(AppEvent event, HashMap<EventSource, Object> eventMap)
    {
        // Every event, whatever its type, leaves the line fully opaque until the next scroll
        // update replaces the hook.
        contentLayout.drawHook = (canvas) -> drawExpanded(canvas);
        contentLayout.invalidate();
    }

    @Override
    public void computeProgressMax()
    {
        for (int i = 0; i < contentLayout.getChildCount(); i++)
        {
            View child = contentLayout.getChildAt(i);
            if (child instanceof BulletFieldView)
            {
                Object tag = child.getTag();
                if (tag instanceof ScreenNavigator.AnimTag)
                {
                    ScreenNavigator.AnimTag tagData = (ScreenNavigator.AnimTag) tag;
                    if (tagData.start > progressMax)
                        progressMax = tagData.start;
                }
            }
        }
    }

    @Override
    public void onScreenSet(Screen screen)
    {
        super.onScreenSet(screen);
        // Clears the layout's will-not-draw flag so it draws itself, not only its children.
        contentLayout.setWillNotDraw(false);
        linePaint.setColor(0xafbbc7);
        linePaint.setStyle(Paint.Style.STROKE);
        // 2.5 dp converted to pixels: at density 2 the stroke is 5 px wide.
        linePaint.setStrokeWidth(2.5f * activity.getResources().getDisplayMetrics().density);
        linePaint.setAntiAlias(true);
    }

    private void drawCollapsed(Canvas canvas)
    {
        drawConnector(canvas, 0);
    }

    private void drawAnimated(float progress, Canvas canvas)
    {
        drawConnector(canvas, 1 - progress);
    }

    private void drawExpanded(Canvas canvas)
    {
        drawConnector(canvas, 1f);
    }
}
