/*
 * Stand-in for the video-room SDK's room controller (a9.VideoRoomController as the app names it;
 * the SDK and its video service are not served). A plain stand-in: it shows no video and connects
 * to no service. Built with auth details, it takes the container, shows plain Leave, Upload and
 * Help buttons there (they call the listeners the app set) and reports the room joined and the
 * member in the call through the connection callback the app set; the waiting room content handed
 * to it is shown under the buttons, and disconnecting takes it all away again. Built without auth
 * details, it logs that no room can be joined and reports a connection error through the onError
 * callback, as the SDK does when it cannot connect.
 */
package a9;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.format.Formatter;

public final class VideoRoomController {
    private static float[] sSpinnerCenter;

    private final ViewGroup mContainer;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mMinimized = false;
    private boolean mVideoVisible = true;
    private boolean mInCall = false;
    private LinearLayout mControls;
    private View mWaitingRoom;
    private View.OnClickListener mOnExitClick;
    private View.OnClickListener mOnUploadClick;
    private View.OnClickListener mOnHelpClick;

    private VideoRoomController(Builder builder) {
        mContainer = builder.mContainer;

        final VideoLogger logger = builder.mLogger;
        final long consultId = builder.mConsultId;
        if (builder.mAuthDetails == null) {
            final Runnable onError = builder.mOnError;
            mMainHandler.post(() -> {
                if (logger != null) {
                    logger.log(VideoLogger.Level.ERR, "video room for consult " + consultId + " not joined: no auth details");
                }
                if (onError != null) {
                    onError.run();
                }
            });
            return;
        }
        if (mContainer != null) {
            // The room takes the container: what an earlier room left there goes.
            mContainer.removeAllViews();
            mContainer.setVisibility(View.VISIBLE);
            mControls = new LinearLayout(builder.mContext);
            mControls.addView(button(builder.mContext, "Leave", v -> click(mOnExitClick, v)), weighted());
            mControls.addView(button(builder.mContext, "Upload", v -> click(mOnUploadClick, v)), weighted());
            mControls.addView(button(builder.mContext, "Help", v -> click(mOnHelpClick, v)), weighted());
            mContainer.addView(mControls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        final Runnable onConnected = builder.mOnConnected;
        mMainHandler.post(() -> {
            mInCall = true;
            if (logger != null) {
                logger.log(VideoLogger.Level.INFO, "video room for consult " + consultId + " joined (stand-in, no video)");
            }
            if (onConnected != null) {
                onConnected.run();
            }
        });
    }

    private static Button button(Context context, String text, View.OnClickListener listener) {
        Button button = new Button(context);
        button.setId(View.generateViewId());
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    private static LinearLayout.LayoutParams weighted() {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    }

    private static void click(View.OnClickListener listener, View button) {
        if (listener != null) {
            listener.onClick(button);
        }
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

    /** Shows the app's waiting room views in the room's container, under the room's buttons. */
    public void setWaitingRoomContent(View content) {
        if (mContainer != null && content.getParent() == null) {
            mWaitingRoom = content;
            mContainer.addView(content, 0);
        }
    }

    /** The room (its buttons and waiting room) shows only while the video is visible. */
    public void setVideoVisible(boolean visible) {
        mVideoVisible = visible;
        if (mContainer != null) {
            mContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** The id of the first focusable room control (the Leave button), NO_ID without controls. */
    public int getFirstFocusableId() {
        return mControls != null ? mControls.getChildAt(0).getId() : View.NO_ID;
    }

    public boolean isInCall() {
        return mInCall;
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

    /** Leaves the room (its views leave the container); onDisconnected runs next on the main thread. */
    public void disconnect(Runnable onDisconnected) {
        mInCall = false;
        if (mContainer != null) {
            mContainer.removeView(mControls);
            mContainer.removeView(mWaitingRoom);
        }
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
