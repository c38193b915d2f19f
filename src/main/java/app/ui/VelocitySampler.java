/*
 * Keeps a time-stamped list of touch x positions and turns it into a signed horizontal speed
 * relative to a given width. The list is discarded when the gesture changes direction or ends.
 */
package app.ui;

import android.view.MotionEvent;

import java.util.LinkedList;

public final class VelocitySampler
{
    public float x;
    public float y;
    public long timestamp;

    public interface OnSampleListener
    {
        void onSample();
    }

    /**
     * Each new sample calls listener.onSample() as soon as it is created.
     */
    public VelocitySampler(float x, float y, OnSampleListener listener)
    {
        this.x = x;
        this.y = y;
        this.timestamp = System.currentTimeMillis();
        listener.onSample();
    }

    public static Float computeVelocity(MotionEvent event,
                                        LinkedList<VelocitySampler> samples,
                                        OnSampleListener listener,
                                        float maxWidth)
    {
        // DOWN and MOVE append a sample. Any other action, such as UP or CANCEL, clears the list,
        // so null is returned.
        switch(event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                samples.add(new VelocitySampler(event.getRawX(), event.getY(), listener));
                break;
            case MotionEvent.ACTION_MOVE:
                samples.add(new VelocitySampler(event.getRawX(), event.getY(), listener));
                break;
            default:
                samples.clear();
        }

        if (samples.size() < 2)
            return null;

        boolean startIncreasing, endIncreasing;
        float min, max;

        min = samples.peekFirst().x;
        max = samples.peekLast().x;
        // Compares the overall direction, first to last, with the direction of the last step; if
        // they differ, the history is reset. Example: x values 100, 300, 250 rise overall but fall
        // at the end, so the list is cleared.
        endIncreasing = max > samples.get(samples.size() - 2).x;
        startIncreasing = max > min;

        if (endIncreasing != startIncreasing)
        {
            samples.clear();
            return null;
        }

        // Example: x moving from 100 to 300 with maxWidth 1000 gives 200 / 1000 * 5 = 1.0;
        // leftward motion gives a negative value.
        float diff = max - min;
        return (diff / maxWidth)  * 5F;
    }

    /**
     * Drops samples older than 100 ms from the head and stops at the first newer one, which relies
     * on samples being appended in time order.
     */
    public static void removeOldSamples(LinkedList<VelocitySampler> samples)
    {
        long timeMin = System.currentTimeMillis() - 100;

        for (int i = 0; i < samples.size(); i++)
        {
            VelocitySampler s = samples.peekFirst();
            if (s == null || s.timestamp >= timeMin)
                break;
            else samples.poll();
        }
    }
}
