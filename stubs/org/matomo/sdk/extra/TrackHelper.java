/*
 * Stand-in for the Matomo (Piwik) Android SDK's org.matomo.sdk.extra.TrackHelper (the tracker SDK
 * is not served): builds screen views and events with custom dimensions and hands them to a
 * Tracker.
 */
package org.matomo.sdk.extra;

import org.matomo.sdk.TrackMe;
import org.matomo.sdk.Tracker;

public class TrackHelper {
    protected final TrackMe mBaseTrackMe;

    private TrackHelper() {
        mBaseTrackMe = new TrackMe();
    }

    public static TrackHelper track() {
        return new TrackHelper();
    }

    /** Sets custom dimension id to value ("dimension" + id); a later value for the id wins. */
    public TrackHelper dimension(int id, String value) {
        // Unlike the Matomo SDK, which ignores ids below 1, cuts values to 255 characters and
        // clears the dimension on an empty value, this stub stores any id and value exactly as
        // given.
        mBaseTrackMe.set("dimension" + id, value);
        return this;
    }

    public Screen screen(String path) {
        return new Screen(this, path);
    }

    public EventBuilder event(String category, String action) {
        return new EventBuilder(this, category, action);
    }

    abstract static class BaseEvent {
        private final TrackHelper mBaseBuilder;

        BaseEvent(TrackHelper baseBuilder) {
            mBaseBuilder = baseBuilder;
        }

        TrackMe getBaseTrackMe() {
            return mBaseBuilder.mBaseTrackMe;
        }

        public abstract TrackMe build();

        public void with(Tracker tracker) {
            tracker.track(build());
        }
    }

    public static class Screen extends BaseEvent {
        private final String mPath;

        Screen(TrackHelper baseBuilder, String path) {
            super(baseBuilder);
            mPath = path;
        }

        @Override
        public TrackMe build() {
            if (mPath == null) {
                throw new IllegalArgumentException("Screen tracking requires a non-empty path");
            }
            return new TrackMe(getBaseTrackMe()).set("url", mPath);
        }
    }

    public static class EventBuilder extends BaseEvent {
        private final String mCategory;
        private final String mAction;
        private String mName;

        EventBuilder(TrackHelper builder, String category, String action) {
            super(builder);
            mCategory = category;
            mAction = action;
        }

        public EventBuilder name(String name) {
            mName = name;
            return this;
        }

        @Override
        public TrackMe build() {
            return new TrackMe(getBaseTrackMe())
                    .set("e_c", mCategory)
                    .set("e_a", mAction)
                    .set("e_n", mName);
        }
    }
}
