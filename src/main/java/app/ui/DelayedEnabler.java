/*
 * Reads a trigger type, a color and an enable_timestamp from JSON. Relative to the current time,
 * it disables a view and later enables it, recolors it, or does both. The constructor does all the
 * work: it parses the trigger, resolves the color, computes the seconds until the timestamp, and
 * then either schedules a Timer or applies the color at once. The Timer's task posts back through
 * a Handler created on the constructing thread, so view changes happen there.
 */
package app.ui;

import android.os.Handler;
import android.view.View;

import com.gardafen.members.sdk.views.CtaButton;

import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

public class DelayedEnabler
{

    enum TriggerType
    {
        COLOR,
        ENABLE,
        ENABLE_WITH_COLOR
    }

    private TriggerType trigger = TriggerType.ENABLE;
    private View view;
    private Handler handler;
    private int color;

    public DelayedEnabler(View view, JSONObject data)
    {
        this.view = view;
        // new Handler() binds to the current thread's Looper, so this must be constructed on a
        // thread that has one.
        handler = new Handler();
        String triggerType = data.optString("trigger_type");

        // A missing or empty trigger_type keeps the ENABLE default, and an unknown value also maps
        // to ENABLE.
        if (!triggerType.isEmpty())
            parseTriggerType(triggerType);

        // For the plain ENABLE trigger, color stays 0 and is never applied.
        if (trigger == TriggerType.COLOR || trigger == TriggerType.ENABLE_WITH_COLOR)
            color = ColorUtils.colorFromName(view.getContext(), data.optString("color"));

        Integer secondsDiff = parseSecondsUntilEnable(data);
        // A missing or unparseable timestamp leaves the view untouched: no disabling, no color and
        // no timer.
        if (secondsDiff == null)
            return;

        DebugLog.info(this, "secondsDiff: " + secondsDiff);
        // A future time disables the view now, for the enable triggers. A time now or in the past
        // only applies the color, and only for the color triggers.
        if (secondsDiff > 0)
        {
            if (trigger == TriggerType.ENABLE || trigger == TriggerType.ENABLE_WITH_COLOR)
                view.setEnabled(false);

            scheduleEnable(secondsDiff);
        }
        else
        {
            if (trigger != TriggerType.ENABLE)
                applyColor();
        }
    }

    /**
     * Returns whole seconds from now until the timestamp, negative when it lies in the past, or
     * null when parsing fails.
     */
    private Integer parseSecondsUntilEnable(JSONObject data)
    {
        String enableTimestamp = data.optString("enable_timestamp");
        Integer secondsDiff = null;
        long currentMillis = System.currentTimeMillis();
        DateTime now = new DateTime(currentMillis);
        try
        {
            DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
            DateTime then = formatter.parseDateTime(enableTimestamp);
            secondsDiff = Seconds.secondsBetween(now, then).getSeconds();
        }
        catch (Exception ex)
        {
            DebugLog.error(this, "error parsing input values: " + ex.getMessage());
        }

        return secondsDiff;
    }

    private void applyColor()
    {
        if (view instanceof CtaButton)
            ((CtaButton)view).applyBackgroundColor(color);
        else view.setBackgroundColor(color);
    }

    private void scheduleEnable(int secondsDiff)
    {
        // A target more than 3600 seconds away gets no timer; for the enable triggers, the view
        // then stays disabled.
        int maxEnablePeriodSecs = 1 * 60 * 60;
        if (secondsDiff > maxEnablePeriodSecs)
            return;

        DebugLog.info(this, "setting enable timer for " + secondsDiff + " seconds");
        TimerTask timerTask = new TimerTask()
        {
            private void applyState()
            {
                if (trigger == TriggerType.ENABLE)
                    view.setEnabled(true);
                else if (trigger == TriggerType.COLOR)
                    applyColor();
                else if (trigger == TriggerType.ENABLE_WITH_COLOR)
                {
                    view.setEnabled(true);
                    applyColor();
                }
            }
            @Override
            public void run()
            {
                // The TimerTask runs on the Timer's own thread, so the view update is posted to
                // the handler.
                handler.post(() -> applyState());
            }
        };

        Timer timer = new Timer();
        // secondsDiff is at most 3600 here, so the delay in milliseconds fits in an int; 90
        // seconds becomes 90000 ms.
        timer.schedule(timerTask, secondsDiff * 1000);
    }

    private void parseTriggerType(String triggerType)
    {
        if (triggerType.equals("enable_with_color_change"))
            trigger = TriggerType.ENABLE_WITH_COLOR;
        else if (triggerType.equals("color_change"))
            trigger = TriggerType.COLOR;
        else
            trigger = TriggerType.ENABLE;
    }
}
