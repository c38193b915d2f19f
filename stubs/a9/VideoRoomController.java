/*
 * Stand-in for the video-room SDK's room controller (a9.VideoRoomController as the app names it;
 * the SDK and its video service are not served). It shows no video and joins no room: once built
 * it logs that no video service is available and reports a connection error through the onError
 * callback, as the SDK does when it cannot connect. It never reports a connection. The waiting
 * room content handed to it is shown in the container.
 */
package a9;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import app.format.Formatter;

public final class VideoRoomController {
    private static float[] sSpinnerCenter;

    private final ViewGroup mContainer;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mMinimized = false;
    private boolean mVideoVisible = true;
    private View.OnClickListener mOnExitClick;
    private View.OnClickListener mOnUploadClick;
    private View.OnClickListener mOnHelpClick;

    private VideoRoomController(Builder builder) {
        mContainer = builder.mContainer;

        final VideoLogger logger = builder.mLogger;
        final Runnable onError = builder.mOnError;
        final long consultId = builder.mConsultId;
        mMainHandler.post(() -> {
            if (logger != null) {
                logger.log(VideoLogger.Level.ERR,
                        "video room for consult " + consultId + " not joined: no video service is available");
            }
            if (onError != null) {
                onError.run();
            }
        });
    }

    /** Where the SDK centres its connection spinner, in window coordinates. */
    public static void setSpinnerCenter(float[] center) {
        sSpinnerCenter = center;
    }

    public void setOnExitClickListener(View.OnClickListener listener) {
        mOnExitClick = listener;
    }

    public void setOnUploadClickListener(View.OnClickListener listener) {
        mOnUploadClick = listener;
    }

    public void setOnHelpClickListener(View.OnClickListener listener) {
        mOnHelpClick = listener;
    }

    /** Shows the app's waiting room views in the room's container. */
    public void setWaitingRoomContent(View content) {
        if (mContainer != null && content.getParent() == null) {
            mContainer.addView(content);
        }
    }

    public void setVideoVisible(boolean visible) {
        mVideoVisible = visible;
    }

    /** The id of the first focusable room control; the stand-in has no controls. */
    public int getFirstFocusableId() {
        return View.NO_ID;
    }

    public boolean isInCall() {
        return false;
    }

    public boolean isMinimized() {
        return mMinimized;
    }

    public boolean isCollapsed() {
        return mMinimized;
    }

    public void minimize() {
        mMinimized = true;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    /** No room was joined, so there is nothing to leave: onDisconnected runs next on the main thread. */
    public void disconnect(Runnable onDisconnected) {
        if (onDisconnected != null) {
            mMainHandler.post(onDisconnected);
        }
    }

    public static final class Builder {
        private final Context mContext;
        private ViewGroup mContainer;
        private VideoAuthDetails mAuthDetails;
        private int mBarColor;
        private ConferenceStats.Sender mStatsSender;
        private VideoLogger mLogger;
        private Formatter mFormatter;
        private Runnable mOnError;
        private Runnable mOnRetry;
        private Runnable mOnConnected;
        private long mConsultId = -1L;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setContainer(ViewGroup container) {
            mContainer = container;
            return this;
        }

        public Builder setAuthDetails(VideoAuthDetails authDetails) {
            mAuthDetails = authDetails;
            return this;
        }

        public Builder setBarColor(int barColor) {
            mBarColor = barColor;
            return this;
        }

        public Builder setStatsSender(ConferenceStats.Sender statsSender) {
            mStatsSender = statsSender;
            return this;
        }

        public Builder setLogger(VideoLogger logger) {
            mLogger = logger;
            return this;
        }

        public Builder setFormatter(Formatter formatter) {
            mFormatter = formatter;
            return this;
        }

        public Builder setOnError(Runnable onError) {
            mOnError = onError;
            return this;
        }

        /** onRetry runs when a dropped connection is being retried, onConnected when the room is joined. */
        public Builder setConnectionCallbacks(Runnable onRetry, Runnable onConnected) {
            mOnRetry = onRetry;
            mOnConnected = onConnected;
            return this;
        }

        public Builder setConsultId(long consultId) {
            mConsultId = consultId;
            return this;
        }

        public VideoRoomController build() {
            return new VideoRoomController(this);
        }
    }
}
