package com.gardafen.members.sdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.Glide;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.DialogModel;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.utils.ContentRelativeLayout;

import app.chat.BaseScreen;
import app.chat.ScreenNavigator;
import app.db.ViewIds;
import app.dialog.DialogAnimator;
import app.dialog.DialogHideUpdateListener;
import app.dialog.DialogShowUpdateListener;
import app.dialog.DialogStyler;
import app.dialog.DialogTransitions;
import app.events.AppEvent;
import app.layout.EnterTransition;
import app.layout.ExitTransition;
import app.network.ApiClient;
import app.network.ServerResponse;
import app.screens.BlockingViewController;
import app.screens.ControllerFactory;
import app.ui.ActivityResultListener;
import app.ui.AppUtils;
import app.ui.BackgroundDownloader;
import app.ui.ColorUtils;
import app.ui.DeepLinkHandler;
import app.ui.LocationPermissionFlow;
import app.ui.PermissionResultListener;
import app.ui.ScreenParser;
import biometric.BiometricAuthenticator;
import biometric.Biometrics;
import biometric.NoOpBiometricAuthenticator;
import res.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The host activity. It shows the screens that the server and the bundled assets define: each
 * screen definition ({@link Screen}) is turned into a controller ({@link BaseScreen}) by
 * {@link ControllerFactory}, and the controllers are stacked by a {@link ScreenNavigator} inside
 * the activity's content. On top of that it offers the activity-wide services the screens and
 * views use: alerts and dialogs, a loading overlay, permission and activity result routing, the
 * flags that mark an external flow in progress, and the session lockout timers (started by
 * subclasses, see app.SessionActivity).
 *
 * <p>At start the screens bundled under the assets folder "Screens" are imported. Until a first
 * initialisation has completed (pref_app_init_status, for the current locale) the screen handled
 * by BlockingViewController is shown while the settings and the initial screens are downloaded;
 * once that completes, or straight away when it already has, the app entry screen (the
 * definition with TDScreenOptionIsAppEntry) is shown.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    /** The activity that is alive, or null before the first one is created and after it is gone. */
    public static MainActivity instance;

    /** True between onStart and onStop of the host, so services can tell whether the app is seen. */
    public static boolean isInForeground;

    /** Follows the system animator setting; views skip their animations when it is off. */
    public static boolean animationsEnabled = true;

    /** Whether this build lets users turn biometric sign-in on. */
    public static boolean biometricsAllowed = true;

    /** While set, the session lockout alarms are dropped by their receivers (set during a video visit). */
    public static boolean suppressSessionTimers;

    /**
     * Static, so a recreated activity does not schedule the refresh a second time. logout clears
     * it for the next session.
     */
    private static boolean tokenRefreshScheduled;

    /** A unit of work posted to the UI handler. */
    public interface Task extends Runnable {
    }

    /** Runs when an alert or dialog has gone away. */
    public interface ActionCallback {
        void onComplete();
    }

    /** Told when the header state saved on the activity (topCardBitmap, savedScrollOffset) must be rebuilt. */
    public interface HeaderResetListener {
        void onHeaderReset(int retry);
    }

    // ----------------------------------------------------------------------------------------
    // Screens
    // ----------------------------------------------------------------------------------------

    /** Turns a screen definition's controller name into its controller. */
    public final ControllerFactory screenFactory = new ControllerFactory();

    /** The navigator that stacks the screens of the current flow. */
    public ScreenNavigator navigator;

    /** Main-thread handler shared by screens and views. */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /** The same main-thread handler, under the name some screens use. */
    public final Handler uiHandler = handler;

    /** The whole activity layout. */
    public FrameLayout rootView;

    /** The area the screens are drawn in. */
    public FrameLayout mainContainer;

    /** The activity content below the overlays (hidden from accessibility while the auth overlay shows). */
    public View contentView;

    /** Loading overlay shown by setLoading and showProgress. */
    public View progressView;

    private TextView progressMessage;
    private FrameLayout dialogLayer;

    // ----------------------------------------------------------------------------------------
    // Services used by screens
    // ----------------------------------------------------------------------------------------

    /** Location permission and current-location flow. */
    public LocationPermissionFlow locationFlow;

    /** The same location flow, under the name some screens use. */
    public LocationPermissionFlow locationHelper;

    /** Biometric prompt; app.SessionActivity installs the real one. */
    public BiometricAuthenticator biometricAuthManager = new NoOpBiometricAuthenticator();

    /** What the device offers for biometric sign-in. */
    public final Biometrics biometrics = Biometrics.INSTANCE;

    /** The lock over the content, with the sign-in prompt, for a member who comes back. */
    public AuthOverlayController authOverlay;

    /** Offers biometric sign-in again after the prompt was dismissed. */
    public final BiometricAlert biometricAlert = new BiometricAlert();

    public final class BiometricAlert {
        /**
         * Asks whether to try the biometric prompt again; trying again starts it on the screen
         * on top.
         */
        public void show() {
            Field2 retry = new Field2();
            retry.title = localize("Try Again");
            // Runs after the alert has closed (see showAlertScreen). With no screen on top,
            // nothing happens.
            retry.clickActionListener = field -> {
                BaseScreen top = getTopScreen();
                if (top != null) {
                    top.startBiometricAuth();
                }
            };
            // The title is the name of the device's modality; Cancel closes the alert without
            // running anything.
            showAlert(Biometrics.currentType().getDisplayName(), null, null, localize("Cancel"),
                    java.util.Collections.singletonList(retry), true, null);
        }
    }

    /** Answers DeepLinkHandler about this activity's state and runs the link's action. */
    public final DeepLinkHandler.DeepLinkController deepLinkController = new DeepLinkHandler.DeepLinkController() {
        @Override
        public boolean isSessionActive() {
            // With no application listener, no session counts as active.
            return SdkCore.listener != null && SdkCore.listener.isSessionActive();
        }

        @Override
        public String getDefaultScreen() {
            Screen home = findScreenWithOption(Screen.TDScreenOptionIsHome);
            // An empty name when no definition is marked as home.
            return home != null ? home.name : "";
        }

        @Override
        public void navigateToAction(String actionType, JSONObject params, boolean singleton) {
            Action action = new Action();
            action.type = actionType;
            // The link's "mobile_url" becomes the action's value. optString gives "" when it is
            // absent.
            action.value = params.optString("mobile_url");
            action.data = params;
            // No field is involved; the action goes to the screen on top, or nowhere when there is
            // none.
            handleAction(action, null);
        }

        @Override
        public boolean isNavigationBlocked() {
            return isActivityBusy();
        }
    };

    // ----------------------------------------------------------------------------------------
    // Session lockout (timers are started by app.SessionActivity)
    // ----------------------------------------------------------------------------------------

    public AlarmManager alarmManager;
    public PendingIntent logoutPendingIntent;
    public PendingIntent warningPendingIntent;

    /** Receives "warning_timer_intent": the session ends in a minute unless the user acts. */
    public BroadcastReceiver warningReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onSessionWarning();
        }
    };

    /** Receives "logout_timer_intent": the inactivity timeout has passed. */
    public BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onSessionTimeout();
        }
    };

    /**
     * Receives the readings the Kinsa app sends back, with the action KinsaScreen gives it (the
     * package name less "com." and ".intent.action.DATA_RECEIVED"), and hands them to the Kinsa
     * screen, which shows them on resume.
     */
    public BroadcastReceiver kinsaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Kept in a static field for the screen to read. A newer broadcast overwrites a
            // reading not yet shown.
            app.screens.KinsaScreen.kinsaData = intent.getStringExtra("data");
        }
    };

    /** The inactivity lock, as seen by the auth overlay. */
    public final AutoLock autoLock = new AutoLock();

    public final class AutoLock {
        /** The lock applies while a session exists and lockout is not suspended. */
        public boolean isEnabled() {
            // With no session there is nothing to lock.
            return SdkCore.session != null && !isLockoutSuspended();
        }

        public void cancel() {
            cancelTimers();
        }
    }

    // ----------------------------------------------------------------------------------------
    // Flags set by screens and views
    // ----------------------------------------------------------------------------------------

    /** A system permission or settings prompt started by the app is up. */
    public boolean awaitingPermission;
    /** A permission request is in flight (see isPermissionRequestPending). */
    public boolean permissionPending;
    /** The location permission flow is running. */
    public boolean locationFlowActive;
    /** An external activity (camera, picker, system check) was started for a result. */
    public boolean launchingExternalActivity;
    /** An external action (call, card scan) is pending. */
    public boolean externalActionPending;
    /** The attachment picker dialog is open. */
    public boolean attachmentPickerOpen;
    /** The soft keyboard is shown. */
    public boolean keyboardShown;
    /** A context menu (links offered to the voice assistant) is open. */
    public boolean contextMenuOpen;
    /** A text field has focus. */
    public boolean hasFocusedField;
    /** A field is being edited. */
    public boolean editingField;
    /** A form value was changed. */
    public boolean dirty;
    /** The next screen change runs without its transition. */
    public boolean skipTransition;
    /** Location searches filter by the typed text. */
    public boolean allowFreeText = true;
    /** A rooted-device warning waits for the user. */
    public boolean pendingRootWarning;
    /** The lock is kept down (for example while an auth flow of the app itself runs). */
    public boolean suppressLock;
    /** A logout is waiting to run. */
    public boolean pendingLogout;
    /** Sign-in is required before the content can be used. */
    public boolean requiresAuth;
    /** Sign-in field shown by the auth overlay's prompt, when there is one. */
    public TextView usernameField;
    /** Runs once after the user has authenticated (see AuthOverlayController). */
    public Runnable pendingAction;

    // Header state kept across screen changes by the top card screen.
    public Bitmap topCardBitmap;
    public int savedScrollOffset = -1;
    /** Moves accessibility focus to the screen title; run when the window regains focus. */
    public Runnable focusRunnable;
    private HeaderResetListener headerResetListener;

    /** Title of the alert that is showing, or null. */
    public String currentAlertTitle;

    /** The video room started by startOnDemandConsult; the room clears it when it closes. */
    public BaseScreen videoScreen;

    private AppCompatDialog currentAlert;
    private boolean alertCancelable;
    private ActionCallback alertCancelCallback;
    private Dialog currentDialog;
    private boolean dialogShowing;
    private boolean exitConfirmed;
    private boolean serviceRequestActive;
    private boolean videoRoomOpen;
    private boolean paused;

    private View screenDialogShade;
    private View screenDialogView;
    private DialogModel screenDialogModel;

    private ActivityResultListener activityResultListener;
    private PermissionResultListener permissionResultListener;

    // ----------------------------------------------------------------------------------------
    // Lifecycle
    // ----------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so code run while the activity sets itself up already finds it through
        // instance.
        instance = this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // ValueAnimator.areAnimatorsEnabled exists from API 26. Before that the flag stays
            // true.
            animationsEnabled = ValueAnimator.areAnimatorsEnabled();
        }
        // The screens draw their own headers.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The layout, with the view that has R.id.gardafen_auth_overlay, is added before
        // AuthOverlayController is made.
        buildLayout();
        authOverlay = new AuthOverlayController(this);
        receiveIntent(getIntent());
        locationFlow = new LocationPermissionFlow(this);
        locationHelper = locationFlow;
        // Every "com." in the package name is removed, not only the first. For example,
        // "com.example.app" listens for "example.app.intent.action.DATA_RECEIVED".
        android.content.IntentFilter kinsaReply = new android.content.IntentFilter(getPackageName().replace("com.", "") + ".intent.action.DATA_RECEIVED");
        // The flag overload exists from API 33. The receiver is exported so that another app's
        // broadcast can reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(kinsaReceiver, kinsaReply, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(kinsaReceiver, kinsaReply);
        }

        if (SdkCore.listener != null) {
            SdkCore.listener.onActivityAttached(this);
        }
        // Runs for the intent that created the activity only.
        reportPushOpened(getIntent());

        // Posted, so a subclass finishes its own onCreate (biometrics, timers) before the
        // first screen comes up.
        handler.post(this::launch);
    }

    /**
     * The intent that opened the app goes to the application's listener, and a link's parameters
     * wait (DeepLinkHandler) until the member is signed in.
     */
    private void receiveIntent(Intent intent) {
        if (SdkCore.listener != null) {
            SdkCore.listener.parseIntent(intent);
        }
        Uri link = intent.getData();
        if (link == null) {
            return;
        }
        // Only the query parameters are kept, not the host or path. For a repeated name,
        // getQueryParameter gives the first value.
        Map<String, String> params = new HashMap<>();
        for (String name : link.getQueryParameterNames()) {
            params.put(name, link.getQueryParameter(name));
        }
        // Stored as a JSON string of name to value; every value is text.
        DeepLinkHandler.saveDeepLinkParams(new JSONObject(params).toString());
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A member with biometrics on who comes back to the app proves who they are first (posted:
        // the prompt needs the activity started); not on coming back from the camera, a picker or
        // a call the app started itself.
        if (autoLock.isEnabled() && SdkCore.session.hasBiometricsEnabled()
                && !launchingExternalActivity && !externalActionPending) {
            handler.post(() -> authOverlay.show(true));
        }
    }

    /**
     * Opened from a push notification (its extras put by PushNotificationTracker.applyExtras):
     * the open is reported with the push's id, which the push's payload carries.
     */
    private void reportPushOpened(Intent intent) {
        String payload = intent.getStringExtra("intent_push_payload");
        if (payload == null || SdkCore.listener == null) {
            return;
        }
        try {
            // getInt throws when the id is missing or not a number; a string of digits is
            // accepted.
            SdkCore.listener.onProgress(new JSONObject(payload).getInt("push_notification_id"));
        } catch (JSONException e) {
            Log.e(TAG, "push payload without an id: " + payload);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        isInForeground = true;
        if (navigator != null) {
            navigator.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again on resume, so with two hosts the one in front is the one others reach.
        instance = this;
        paused = false;
        // Back from an external app (maps, mail, settings): the loading shown before leaving ends.
        setLoading(false);
        if (navigator != null) {
            navigator.onResume();
        }
        if (SdkCore.eventSink != null) {
            SdkCore.eventSink.onResume();
        }
        // The JWT refresh alarm is set once per session; JWTRefreshService sets the next one.
        if (!tokenRefreshScheduled && RegistrationManager.isSessionReady()) {
            // Set before the request, so that a second resume during it does not schedule again.
            tokenRefreshScheduled = true;
            RegistrationManager.getInstance(this).scheduleTokenRefresh();
        }
        // The logout broadcast goes unheard while the app is behind: a session whose logout
        // deadline (stored by app.SessionActivity with the lockout alarms) passed meanwhile ends now.
        if (SdkCore.session != null && System.currentTimeMillis() > SdkCore.getLongPref("pref_app_lockout", Long.MAX_VALUE)) {
            // With no stored deadline, the default Long.MAX_VALUE is never passed.
            onSessionTimeout();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        if (locationFlow != null) {
            locationFlow.onPause();
        }
        if (navigator != null) {
            navigator.onPause();
        }
        if (SdkCore.eventSink != null) {
            SdkCore.eventSink.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        isInForeground = false;
        if (locationFlow != null) {
            locationFlow.onStop();
        }
        if (navigator != null) {
            navigator.onStop();
        }
        if (SdkCore.eventSink != null) {
            SdkCore.eventSink.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        // Alerts and dialogs are closed first, because a dialog left showing when its activity is
        // destroyed leaks its window. The alert's cancel callback does not run.
        dismissAlertNow(false);
        dismissDialog();
        // Drops everything still posted to the shared handler, the posted launch and focus moves
        // included, so none runs on a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        // Matches the registration in onCreate; unregistering a receiver that was never registered
        // throws.
        unregisterReceiver(kinsaReceiver);
        if (navigator != null) {
            navigator.onDestroy();
        }
        if (SdkCore.eventSink != null) {
            SdkCore.eventSink.onDestroy();
        }
        // An older host going away after a newer one took over leaves the newer one in place.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch or key the activity sees counts as user activity.
        onUserActivity();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus comes back to the window when a dialog or alert closes; the screen title then
        // takes accessibility focus again.
        if (hasFocus && focusRunnable != null && !isActivityBusy()) {
            handler.post(focusRunnable);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The saved header bitmap was captured at the old size.
        if (headerResetListener != null) {
            headerResetListener.onHeaderReset(0);
        }
    }

    @Override
    public void onBackPressed() {
        if (isAlertShowing()) {
            if (alertCancelable) {
                // Back acts like the cancel button, so the alert's cancel callback runs. A
                // non-cancelable alert swallows back.
                dismissAlert(true, true, null, true);
            }
            return;
        }
        if (screenDialogView != null) {
            dismissScreenDialog();
            return;
        }
        // The navigator hands back to the screen on top (which may refuse, see canLeave); with
        // nothing to go back from, the activity goes.
        if (navigator == null || !navigator.onBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * With skipTransition set, the activity started now opens without its animation.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // Activity's startActivity calls this overload too (with request code -1), so the flag
        // also covers plain starts.
        super.startActivityForResult(intent, requestCode, options);
        if (skipTransition) {
            // One use only: the flag is cleared by the first start after it is set.
            skipTransition = false;
            // overridePendingTransition only takes effect right after the start call.
            overridePendingTransition(0, 0);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only one listener is kept; setting another replaces it.
        if (activityResultListener != null) {
            activityResultListener.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionResultListener != null) {
            permissionResultListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        super.onContextMenuClosed(menu);
        contextMenuOpen = false;
    }

    // ----------------------------------------------------------------------------------------
    // Layout
    // ----------------------------------------------------------------------------------------

    private void buildLayout() {
        // Views added later are drawn over earlier ones. From the bottom: screens, video room,
        // screen dialogs, auth overlay, loading overlay.
        rootView = new FrameLayout(this);

        mainContainer = new FrameLayout(this);
        rootView.addView(mainContainer, matchParent());
        contentView = mainContainer;

        // The video room draws here, above the screens.
        FrameLayout videoContainer = new FrameLayout(this);
        videoContainer.setId(ViewIds.videoContainer);
        rootView.addView(videoContainer, matchParent());

        // Screen dialogs (DialogModel) are shown in this layer.
        dialogLayer = new FrameLayout(this);
        // Hidden until a screen dialog is shown, so the empty layer takes no touches.
        dialogLayer.setVisibility(View.GONE);
        rootView.addView(dialogLayer, matchParent());

        // The auth prompt is drawn over everything but the loading overlay.
        ContentRelativeLayout authOverlay = new ContentRelativeLayout(this, null);
        authOverlay.setId(R.id.gardafen_auth_overlay);
        authOverlay.setVisibility(View.GONE);
        rootView.addView(authOverlay, matchParent());

        progressView = buildProgressView();
        rootView.addView(progressView, matchParent());

        // Runs on every layout pass of the tree, which is how keyboardShown follows the keyboard.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this::updateKeyboardState);
        setContentView(rootView);
    }

    private View buildProgressView() {
        LinearLayout overlay = new LinearLayout(this);
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setGravity(Gravity.CENTER);
        overlay.setBackgroundColor(0x66000000);
        // Swallows touches while loading.
        overlay.setClickable(true);
        overlay.addView(new ProgressBar(this));
        progressMessage = new TextView(this);
        progressMessage.setTextColor(Color.WHITE);
        progressMessage.setGravity(Gravity.CENTER);
        progressMessage.setVisibility(View.GONE);
        overlay.addView(progressMessage);
        overlay.setVisibility(View.GONE);
        return overlay;
    }

    private static int dp(Context context, int dp) {
        // Rounded to the nearest pixel. For example, 200dp at density 2.75 is 550px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    private static FrameLayout.LayoutParams matchParent() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * A height gap of more than 200dp between the window and the content means the keyboard is up.
     */
    private void updateKeyboardState() {
        int gap = contentView.getRootView().getHeight() - contentView.getHeight();
        // The gap also counts the system bars, which is why the threshold is far above their
        // height. For example, at density 3 the keyboard counts as up above 600px.
        keyboardShown = gap > dp(this, 200);
    }

    /** Applies the window insets again after an overlay changed what is shown. */
    public void updateInsets() {
        ViewCompat.requestApplyInsets(rootView);
    }

    /** Lays the content out again, after a view changed its size. */
    public void resetLayout() {
        contentView.requestLayout();
    }

    public View getMainView() {
        return rootView;
    }

    /**
     * This, getMainHandler, uiHandler and getUiHandler all return the same main-thread handler.
     */
    public Handler getHandler() {
        return handler;
    }

    public Handler getMainHandler() {
        return handler;
    }

    public Handler uiHandler() {
        return handler;
    }

    public Handler getUiHandler() {
        return handler;
    }

    // ----------------------------------------------------------------------------------------
    // Start
    // ----------------------------------------------------------------------------------------

    /**
     * Imports the bundled screens, then shows the startup screen while a first initialisation
     * runs, or the app entry screen when it has already completed for this locale.
     */
    private void launch() {
        // launch is posted (and rerun by showStartOverAlert), so the activity may already be going
        // when it runs.
        if (isClosing()) {
            return;
        }
        // A new downloader on every launch, a start-over included.
        SdkCore.sessionStore = new BackgroundDownloader(this);
        // Imported before any lookup, so the blocking and entry screens can be found among the
        // bundled screens.
        ScreenParser.importScreens(this);

        if (needsInitialization()) {
            Screen blocking = findScreenWithController(BlockingViewController.Companion.getTAG());
            if (blocking != null) {
                startFlow(blocking, AppEvent.BLOCKING_SCREEN);
                startInitialization();
                return;
            }
        }
        // Also reached when initialisation is needed but no startup screen is defined. The entry
        // screen then shows while the download runs.
        showEntryScreen(AppEvent.APP_INITIALIZATION);
        // The stored settings and screens are refreshed in the background.
        startInitialization();
    }

    /**
     * BlockingViewController stores success with the locale it was made in, so a change of the
     * device language starts over.
     */
    private boolean needsInitialization() {
        // The locale in lower case, for example "en_us" for English in the US.
        String locale = getResources().getConfiguration().locale.toString().toLowerCase(Locale.ENGLISH);
        // A missing stored locale never matches, so it also means initialisation is needed.
        return !SdkCore.getBooleanPref("pref_app_init_status", false)
                || !locale.equals(SdkCore.getStringPref("pref_app_init_locale", null));
    }

    /**
     * Downloads the settings and then the screens every launch needs; the startup screen follows
     * the download status through SdkCore.sessionStore.
     */
    private void startInitialization() {
        final BackgroundDownloader downloader = SdkCore.sessionStore;
        if (downloader == null) {
            return;
        }
        // Waits for the download thread's looper: a request made before it exists is skipped.
        downloader.getLooper();
        // The screens are requested only after the settings download has called back. Its result
        // is not used here.
        downloader.downloadSettings(settings ->
                downloader.downloadInitialScreens(this, this::onScreensDownloaded));
    }

    /** Runs on the download thread: the screens are stored, and the screen on top is told. */
    public void onScreensDownloaded(ServerResponse response) {
        // An empty download leaves the stored screens as they are.
        if (SdkCore.eventSink != null && !response.screens.isEmpty()) {
            SdkCore.eventSink.mergeScreens(response.screens);
        }
        // Posted, because the screens are touched only on the main thread.
        handler.post(() -> {
            BaseScreen top = getTopScreen();
            if (top != null) {
                top.dispatchEvent(AppEvent.BACKGROUND_DOWNLOAD, null);
            }
        });
    }

    /** Called by the startup screen's retry button. */
    public void retryStartup() {
        startInitialization();
    }

    /** Called by the startup screen once everything is in: the app entry screen replaces it. */
    public void onStartupComplete() {
        showEntryScreen(AppEvent.APP_INITIALIZATION);
    }

    /** Resumes the launch held while a warning waited for the user. */
    public void continueLaunch(boolean confirmed) {
        // Without confirmation the pending action stays set and nothing runs.
        if (confirmed && pendingAction != null) {
            Runnable action = pendingAction;
            pendingAction = null;
            action.run();
        }
    }

    private void showEntryScreen(AppEvent event) {
        Screen entry = findScreenWithOption(Screen.TDScreenOptionIsAppEntry);
        if (entry == null) {
            // Without a marked entry, the sign-in screen starts the app.
            entry = findScreenWithController("LoginViewController");
        }
        if (entry == null) {
            // With neither screen defined, the content stays as it was.
            Log.e(TAG, "no app entry screen");
            return;
        }
        startFlow(entry, event);
    }

    /**
     * Starts a new stack whose root is the controller for the given definition.
     */
    private void startFlow(Screen screen, AppEvent event) {
        BaseScreen controller = screenFactory.createController(screen.osController);

        ContentRelativeLayout layer = new ContentRelativeLayout(this, null);
        // The previous stack's views go, so only the new flow is on screen.
        mainContainer.removeAllViews();
        mainContainer.addView(layer, matchParent());

        // The old navigator is told it is destroyed before the new one replaces it.
        if (navigator != null) {
            navigator.onDestroy();
        }
        navigator = new ScreenNavigator(this, layer);
        navigator.pushScreen(controller, false);
        controller.setScreen(screen);
        controller.dispatchEvent(event, null);
    }

    /**
     * The first definition in the stored list that has the option is the one used.
     */
    private static Screen findScreenWithOption(String option) {
        if (SdkCore.eventSink == null) {
            return null;
        }
        for (Screen screen : SdkCore.eventSink.screens) {
            if (screen.params.contains(option)) {
                return screen;
            }
        }
        return null;
    }

    private static Screen findScreenWithController(String controllerName) {
        if (SdkCore.eventSink == null) {
            return null;
        }
        for (Screen screen : SdkCore.eventSink.screens) {
            // Called on the name given, so a definition without a controller name does not throw.
            if (controllerName.equals(screen.osController)) {
                return screen;
            }
        }
        return null;
    }

    /** The controller on top of the current stack, or null. */
    public BaseScreen getTopScreen() {
        return navigator != null ? navigator.getCurrentScreen() : null;
    }

    /** Name of the screen definition on top, or null. */
    public String getCurrentScreenName() {
        BaseScreen top = getTopScreen();
        return top != null && top.screen != null ? top.screen.name : null;
    }

    /** Identifier of the sign-in screen, which the auth overlay's prompt (a LoginScreen) shows. */
    public String currentScreenId() {
        Screen login = findScreenWithController("LoginViewController");
        return login != null ? login.identifier : null;
    }

    /** Hands an action to the screen on top. */
    public void handleAction(Action action, Field2 field) {
        BaseScreen top = getTopScreen();
        if (top != null) {
            top.onAction(action, field);
        }
    }

    /** The screen on top reloads (used after the server changed). */
    public void refreshCurrentScreen() {
        if (headerResetListener != null) {
            headerResetListener.onHeaderReset(0);
        }
        BaseScreen top = getTopScreen();
        if (top != null) {
            top.dispatchEvent(AppEvent.REFRESH_STACK, null);
        }
    }

    /** Tells the user the app starts over; OK runs the launch again. */
    public void showStartOverAlert() {
        Field2 ok = new Field2();
        ok.title = localize("OK");
        // OK runs the whole launch again: a new downloader, a fresh import and possibly the
        // startup screen.
        ok.clickActionListener = field -> launch();
        // No cancel button and not cancelable, so the only way out is OK.
        showAlert(localize("Server changed"), null,
                localize("The application will start over."), null, java.util.Collections.singletonList(ok), false, null);
    }

    /** The sign-up flow ended: its screen is left. */
    public void finishSignUp() {
        BaseScreen top = getTopScreen();
        if (top != null) {
            top.goBack();
        }
    }

    /**
     * Opens the video room (the screen handled by VideoRoomViewController) for the consult,
     * unless one is running already.
     */
    public void startOnDemandConsult(String consultId) {
        // Only one room at a time. Nothing opens before the first flow has made a navigator.
        if (videoScreen != null || navigator == null) {
            return;
        }
        Screen room = findScreenWithController("VideoRoomViewController");
        if (room == null) {
            Log.e(TAG, "no video room screen");
            return;
        }
        BaseScreen controller = screenFactory.createController(room.osController);
        // The consult id is on the request before the room is pushed and receives its first event.
        controller.request.params.put("consult_id", consultId);
        videoScreen = controller;
        navigator.pushScreen(controller, true);
        controller.setScreen(room);
        controller.dispatchEvent(AppEvent.LAUNCH_VIDEO_ROOM, null);
    }

    public void setHeaderResetListener(HeaderResetListener listener) {
        headerResetListener = listener;
    }

    public void setExitConfirmed(boolean confirmed) {
        exitConfirmed = confirmed;
    }

    /** Whether the user confirmed leaving a screen with unsaved changes. */
    public boolean isExitConfirmed() {
        return exitConfirmed;
    }

    // ----------------------------------------------------------------------------------------
    // State queries
    // ----------------------------------------------------------------------------------------

    public static boolean isInForeground() {
        return isInForeground;
    }

    public boolean isClosing() {
        return isFinishing() || isDestroyed();
    }

    public boolean isPaused() {
        return paused;
    }

    /** An alert, dialog, loading overlay, prompt or external flow is in the way. */
    public boolean isActivityBusy() {
        // Deep links wait and focus moves are skipped while this is true.
        return isAlertShowing() || dialogShowing || screenDialogView != null
                || (progressView != null && progressView.getVisibility() == View.VISIBLE)
                || awaitingPermission || permissionPending || launchingExternalActivity
                || externalActionPending || attachmentPickerOpen || pendingRootWarning;
    }

    public boolean isPermissionRequestPending() {
        return permissionPending;
    }

    /** The app's own accessibility mode follows the voice assistant. */
    public boolean isAccessibilityEnabled() {
        return SdkCore.isVoiceAssistantActive();
    }

    public void setDialogShowing(boolean showing) {
        dialogShowing = showing;
    }

    /** Sets the location flow's two flags together. */
    public void setFlowState(boolean locationFlowActive, boolean awaitingPermission) {
        this.locationFlowActive = locationFlowActive;
        this.awaitingPermission = awaitingPermission;
    }

    /** A service request screen is in front; lockout waits meanwhile. */
    public void setServiceRequestActive(boolean active) {
        serviceRequestActive = active;
    }

    // ----------------------------------------------------------------------------------------
    // Results and permissions
    // ----------------------------------------------------------------------------------------

    public void setActivityResultListener(ActivityResultListener listener) {
        activityResultListener = listener;
    }

    public void setPermissionResultListener(PermissionResultListener listener) {
        permissionResultListener = listener;
    }

    // ----------------------------------------------------------------------------------------
    // Dimensions
    // ----------------------------------------------------------------------------------------

    /** Pixel size of a dimension resource. */
    public int dimenPixels(int dimenId) {
        // getDimensionPixelSize rounds to whole pixels, and a nonzero size gives at least 1px.
        return getResources().getDimensionPixelSize(dimenId);
    }

    public int dimensionOf(int dimenId) {
        return dimenPixels(dimenId);
    }

    public int dimensionPixelSize(int dimenId) {
        return dimenPixels(dimenId);
    }

    public int getDimen(int dimenId) {
        return dimenPixels(dimenId);
    }

    public int getDimenPx(int dimenId) {
        return dimenPixels(dimenId);
    }

    public int getDimensionPx(int dimenId) {
        return dimenPixels(dimenId);
    }

    // ----------------------------------------------------------------------------------------
    // Form state
    // ----------------------------------------------------------------------------------------

    /** Redraws what depends on the form state (menu items, header buttons). */
    public void refreshUi() {
        invalidateOptionsMenu();
        contentView.invalidate();
    }

    public void refreshMenu() {
        invalidateOptionsMenu();
    }

    public void onFieldReset() {
        // A reset counts as a change to the form.
        dirty = true;
        refreshUi();
    }

    public void clearErrorState() {
        refreshUi();
    }

    public void onErrorsCleared() {
        clearErrorState();
    }

    public void hideKeyboard() {
        View focus = getCurrentFocus();
        // With nothing focused, the root view's window token still identifies this window.
        if (focus == null) {
            focus = rootView;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
        // Set at once. The layout listener corrects it on the next pass if the keyboard stays.
        keyboardShown = false;
    }

    /** Before a floating action runs: the keyboard goes down and the focused field lets go. */
    public void prepareForAction() {
        // The keyboard is hidden while the field still holds focus, so its window token is the one
        // used.
        hideKeyboard();
        View focus = getCurrentFocus();
        if (focus != null) {
            focus.clearFocus();
        }
    }

    // ----------------------------------------------------------------------------------------
    // Loading
    // ----------------------------------------------------------------------------------------

    public void setLoading(boolean loading) {
        if (progressView == null) {
            return;
        }
        if (!loading) {
            // The text is cleared on hide, so a later setLoading(true) without text shows none.
            progressMessage.setText(null);
            progressMessage.setVisibility(View.GONE);
        }
        progressView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public void showProgress(boolean show) {
        setLoading(show);
    }

    public void hideProgress() {
        setLoading(false);
    }

    /**
     * Shows the loading overlay with the given text and sends the target screen's request for
     * the action with the given values, as a screen sends it without the overlay (see
     * app.chat.ShowHudTask).
     */
    public void showHud(BaseScreen target, String title, String message, Map<String, Object> values, Action action, Field2 field) {
        setLoading(true);
        // For example, "Saving" and "Please wait" show as "Saving\nPlease wait".
        String text = title != null ? title + "\n" + message : message;
        progressMessage.setText(text);
        progressMessage.setVisibility(text != null ? View.VISIBLE : View.GONE);
        // Without a target or an action, only the overlay shows, and the caller hides it.
        if (target == null || action == null) {
            return;
        }
        // A fresh request each time, so values from an earlier send do not carry over.
        target.request = target.buildRequest();
        if (values != null) {
            target.request.params.putAll(values);
        }
        // Put after the caller's values, so this member id wins over any "logged_in_member_id"
        // among them. A public screen does not get it.
        if (SdkCore.session != null && !target.isPublicScreen()) {
            int memberId = AppUtils.parseIntOrMinusOne(SdkCore.session.getMemberID());
            if (memberId != -1) {
                target.request.params.put("logged_in_member_id", memberId);
            }
        }
        // Any method but "GET", null included, is sent as POST.
        ApiClient.HttpMethod method = "GET".equals(action.method) ? ApiClient.HttpMethod.GET : ApiClient.HttpMethod.POST;
        // The action's value is the endpoint given to the task.
        AsyncTaskInstrumentation.execute(target.new RequestTask(field, method), new String[]{action.value});
    }

    // ----------------------------------------------------------------------------------------
    // Alerts
    // ----------------------------------------------------------------------------------------

    private static String localize(String key) {
        // With no listener the key itself is shown, for example "OK".
        return SdkCore.listener != null ? SdkCore.listener.getLocalizedString(key) : key;
    }

    public void showAlert(String title, String subtitle, String message, String cancelText,
                          List<Field2> buttons, boolean cancelable, ActionCallback onCancel) {
        showAlertScreen(null, title, subtitle, message, cancelText, buttons, cancelable, onCancel, false);
    }

    public void showAlertDialog(String title, String subtitle, String message, String cancelText,
                                List<Field2> buttons, boolean cancelable, ActionCallback onCancel) {
        showAlertScreen(null, title, subtitle, message, cancelText, buttons, cancelable, onCancel, false);
    }

    public void showDialog(String title, String subtitle, String message, String cancelText,
                           List<Field2> buttons, boolean cancelable, ActionCallback onCancel) {
        showAlertScreen(null, title, subtitle, message, cancelText, buttons, cancelable, onCancel, false);
    }

    public void showDialog(String title, String subtitle, String message, String cancelText, String image,
                           List<Field2> buttons, boolean cancelable, ActionCallback onCancel) {
        showAlertScreen(image, title, subtitle, message, cancelText, buttons, cancelable, onCancel, false);
    }

    /** The location flow's alert; onCancel runs when its cancel button is used. */
    public void showLocationAlert(String title, String subtitle, String message, String cancelText,
                                  List<Field2> buttons, boolean cancelable, final Runnable onCancel) {
        // Adapts the Runnable to the alert's cancel callback.
        showAlertScreen(null, title, subtitle, message, cancelText, buttons, cancelable,
                onCancel == null ? null : onCancel::run, false);
    }

    /**
     * Shows an alert: an optional image, title, subtitle and message, one button per field (its
     * title, in its color, running its click listener after the alert closes) and a cancel
     * button when cancelText is given. A blocking alert cannot be closed other than by its
     * buttons. A new alert replaces the one showing.
     */
    public void showAlertScreen(String image, String title, String subtitle, String message, String cancelText,
                                List<Field2> buttons, boolean cancelable, ActionCallback onCancel, boolean blocking) {
        // A dialog shown on an activity that is going fails, so no alert is made.
        if (isClosing()) {
            return;
        }
        // The alert already showing goes without its cancel callback running.
        dismissAlertNow(false);
        // An alert ends any loading that was showing.
        setLoading(false);

        final AppCompatDialog alert = new AppCompatDialog(this);
        // The window feature has to be requested before the content is set.
        alert.supportRequestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

        int padding = dp(this, 20);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(padding, padding, padding, dp(this, 8));

        if (image != null && !image.isEmpty()) {
            ImageView imageView = new ImageView(this);
            imageView.setAdjustViewBounds(true);
            // The image is first looked up as a drawable name of the app; getIdentifier gives 0
            // when there is none, and the text is then loaded by Glide.
            int resId = getResources().getIdentifier(image, "drawable", getPackageName());
            if (resId != 0) {
                imageView.setImageResource(resId);
            } else {
                Glide.with(this).load(image).into(imageView);
            }
            column.addView(imageView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(this, 120)));
        }
        addAlertText(column, title, 20, Typeface.BOLD);
        addAlertText(column, subtitle, 16, Typeface.BOLD);
        addAlertText(column, message, 16, Typeface.NORMAL);

        if (buttons != null) {
            for (final Field2 field : buttons) {
                TextView button = alertButton(field.title);
                if (field.color != null && !field.color.isEmpty()) {
                    button.setTextColor(ColorUtils.colorFromName(this, field.color));
                }
                button.setOnClickListener(v -> {
                    // The alert closes before the listener runs, so a listener that shows a new
                    // alert keeps it. The cancel callback does not run for these buttons.
                    dismissAlertNow(false);
                    if (field.clickActionListener != null) {
                        field.clickActionListener.onClick(field);
                    }
                });
                column.addView(button);
            }
        }
        // A blocking alert has no cancel button even when cancelText is given.
        if (cancelText != null && !blocking) {
            TextView cancel = alertButton(cancelText);
            cancel.setOnClickListener(v -> dismissAlert(true, true, null, true));
            column.addView(cancel);
        }

        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        alert.setContentView(scroll);
        // While the alert has focus, back goes to the dialog itself. When cancelable, it cancels
        // the dialog and runAlertCancel follows.
        alert.setCancelable(cancelable && !blocking);
        // Touches outside never close an alert.
        alert.setCanceledOnTouchOutside(false);
        alert.setOnCancelListener(d -> runAlertCancel());

        // The state is set before show, so isAlertShowing and back handling see the new alert.
        currentAlert = alert;
        alertCancelable = cancelable && !blocking;
        currentAlertTitle = title;
        alertCancelCallback = onCancel;
        alert.show();
    }

    private void addAlertText(LinearLayout column, String text, int sizeSp, int style) {
        if (text == null || text.isEmpty()) {
            return;
        }
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        // Passing the current typeface keeps its family and only changes the style.
        view.setTypeface(view.getTypeface(), style);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        view.setPadding(0, dp(this, 4), 0, dp(this, 4));
        column.addView(view);
    }

    private TextView alertButton(String text) {
        TextView button = new TextView(this);
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        button.setTypeface(button.getTypeface(), Typeface.BOLD);
        button.setGravity(Gravity.CENTER);
        // 48dp, the usual minimum touch target.
        button.setMinHeight(dp(this, 48));
        button.setClickable(true);
        button.setFocusable(true);
        return button;
    }

    public boolean isAlertShowing() {
        return currentAlert != null && currentAlert.isShowing();
    }

    /** Closes the alert, then runs onComplete (also when no alert is showing). */
    public void dismissAlert(boolean animated, ActionCallback onComplete) {
        dismissAlert(animated, false, onComplete, true);
    }

    /**
     * Closes the alert. With runCancel the alert's cancel callback runs, as when its cancel
     * button is used; onComplete runs after; with restoreFocus the screen title takes the
     * accessibility focus again.
     */
    public void dismissAlert(boolean animated, boolean runCancel, ActionCallback onComplete, boolean restoreFocus) {
        // Read before dismissAlertNow clears it, so it can still run once the alert is gone.
        ActionCallback cancel = alertCancelCallback;
        dismissAlertNow(false);
        if (runCancel && cancel != null) {
            cancel.onComplete();
        }
        if (onComplete != null) {
            onComplete.onComplete();
        }
        // Posted, so the focus move runs after the dismissal has been handled.
        if (restoreFocus && focusRunnable != null) {
            handler.post(focusRunnable);
        }
    }

    /**
     * The dialog is already cancelled here, so the state is cleared first and the callback runs
     * once.
     */
    private void runAlertCancel() {
        ActionCallback cancel = alertCancelCallback;
        alertCancelCallback = null;
        currentAlert = null;
        currentAlertTitle = null;
        if (cancel != null) {
            cancel.onComplete();
        }
    }

    private void dismissAlertNow(boolean runCancel) {
        AppCompatDialog alert = currentAlert;
        ActionCallback cancel = alertCancelCallback;
        currentAlert = null;
        currentAlertTitle = null;
        alertCancelCallback = null;
        if (alert != null) {
            alert.setOnCancelListener(null);
            if (alert.isShowing()) {
                alert.dismiss();
            }
        }
        if (runCancel && cancel != null) {
            cancel.onComplete();
        }
    }

    public void showError(String message) {
        // Cancelable, with OK as the cancel button; no callback runs.
        showAlert(null, null, message, localize("OK"), null, true, null);
    }

    public void showErrorMessage(String message) {
        showError(message);
    }

    public void showErrorAlert(String message) {
        showError(message);
    }

    public void showMessage(String message) {
        showError(message);
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /** The API client could not verify the server's certificate; runs on the client's thread. */
    public void onSslPeerUnverified() {
        // Posted to the main thread before any screen or alert is touched.
        handler.post(() -> {
            BaseScreen top = getTopScreen();
            if (top != null) {
                top.dispatchEvent(AppEvent.SSL_ERROR, null);
            }
            showErrorAlert(localize("A secure connection to the server could not be established."));
        });
    }

    // ----------------------------------------------------------------------------------------
    // Option dialogs
    // ----------------------------------------------------------------------------------------

    /**
     * A new options dialog (layout dialog_options: a heading, the title or message, radio
     * options, a confirm and a cancel label), kept until dismissed.
     */
    public Dialog createDialog() {
        // Only one options dialog at a time; making a new one closes the earlier one.
        dismissDialog();
        AppCompatDialog dialog = new AppCompatDialog(this);
        dialog.supportRequestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_options);
        // The check on d keeps a late dismissal of an older dialog from clearing the newer one.
        // attachmentPickerOpen is reset by any dismissal.
        dialog.setOnDismissListener(d -> {
            if (currentDialog == d) {
                currentDialog = null;
            }
            attachmentPickerOpen = false;
        });
        currentDialog = dialog;
        return dialog;
    }

    public Dialog createOptionsDialog() {
        return createDialog();
    }

    /** The attachment picker's dialog. */
    public Dialog getDialog() {
        // Every call makes a new dialog and closes the one before.
        return createDialog();
    }

    /** Closes the options dialog. */
    public void dismissDialog() {
        Dialog dialog = currentDialog;
        currentDialog = null;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void dismiss() {
        dismissDialog();
    }

    public void close() {
        dismissDialog();
    }

    public void closeDialog() {
        dismissDialog();
    }

    public void dismissOptionsDialog() {
        dismissDialog();
    }

    // ----------------------------------------------------------------------------------------
    // Screen dialogs (DialogModel)
    // ----------------------------------------------------------------------------------------

    /**
     * Shows one of a screen's dialogs over the content: a shade, and a card with the dialog's
     * fields (built by the screen), styled and animated as the model says.
     */
    public void showDialog(BaseScreen controller, DialogModel model) {
        // An earlier screen dialog is removed at once, without its exit animation.
        dismissScreenDialogNow();

        View shade = new View(this);
        shade.setOnClickListener(v -> dismissScreenDialog());
        // The shade is added first, so the card is drawn over it, and a tap on the shade outside
        // the card closes the dialog.
        dialogLayer.addView(shade, matchParent());

        FrameLayout dialogView = new FrameLayout(this);
        dialogLayer.addView(dialogView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        dialogView.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageButton closeButton = new ImageButton(this);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setContentDescription(localize("Close"));
        closeButton.setOnClickListener(v -> dismissScreenDialog());
        // Added after the content, so the close button sits over the card's top end.
        dialogView.addView(closeButton, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        // Fields are added in the model's order at positions 0, 1, 2 and so on.
        int index = 0;
        for (Field2 field : model.getFields()) {
            controller.addField(content, index++, field);
        }

        new DialogStyler(shade, dialogView, closeButton).apply(model);
        dialogLayer.setVisibility(View.VISIBLE);

        // Stored before the animation starts, so back or a tap during the entry animation can
        // already dismiss it.
        screenDialogShade = shade;
        screenDialogView = dialogView;
        screenDialogModel = model;

        // A slide starts one full root height below or above. Before the root is laid out its
        // height is 0, so the dialog does not move.
        float offset = enterOffset(model.getEnterAnimation());
        DialogAnimator animator = new DialogAnimator();
        // A duration of 0 or less leaves the animator's own duration.
        applyDuration(animator, model);
        animator.setFloatValues(0f, 1f);
        animator.addUpdateListener(new DialogShowUpdateListener(new DialogTransitions(dialogView, shade), offset));
        animator.playAnimation();
    }

    public void showDialogScreen(BaseScreen controller, DialogModel model) {
        showDialog(controller, model);
    }

    /** Animates the screen dialog out and removes it. */
    public void dismissScreenDialog() {
        final View dialogView = screenDialogView;
        final View shade = screenDialogShade;
        DialogModel model = screenDialogModel;
        // With no dialog showing this does nothing, which includes a second call during the exit
        // animation.
        if (dialogView == null || model == null) {
            return;
        }
        // Cleared before the exit animation, so back handling and isActivityBusy stop seeing the
        // dialog while it animates out.
        screenDialogView = null;
        screenDialogShade = null;
        screenDialogModel = null;

        DialogAnimator animator = new DialogAnimator();
        applyDuration(animator, model);
        animator.setFloatValues(0f, 1f);
        animator.addUpdateListener(new DialogHideUpdateListener(
                new DialogTransitions((ViewGroup) dialogView, shade), exitOffset(model.getExitAnimation())));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                dialogLayer.removeView(dialogView);
                dialogLayer.removeView(shade);
                // The layer is hidden only when it is empty, so views of a dialog shown during the
                // exit stay visible.
                if (dialogLayer.getChildCount() == 0) {
                    dialogLayer.setVisibility(View.GONE);
                }
            }
        });
        animator.playAnimation();
    }

    /**
     * Removes every view of the layer, an exiting dialog's views included.
     */
    private void dismissScreenDialogNow() {
        screenDialogView = null;
        screenDialogShade = null;
        screenDialogModel = null;
        dialogLayer.removeAllViews();
        dialogLayer.setVisibility(View.GONE);
    }

    private static void applyDuration(DialogAnimator animator, DialogModel model) {
        if (model.getDuration() > 0) {
            animator.setDuration(model.getDuration());
        }
    }

    private float enterOffset(EnterTransition transition) {
        float height = rootView.getHeight();
        if (transition == EnterTransition.SLIDE_FROM_BOTTOM) {
            return height;
        }
        if (transition == EnterTransition.SLIDE_FROM_TOP) {
            return -height;
        }
        return 0f;
    }

    private float exitOffset(ExitTransition transition) {
        float height = rootView.getHeight();
        if (transition == ExitTransition.SLIDE_TO_BOTTOM) {
            return height;
        }
        if (transition == ExitTransition.SLIDE_TO_TOP) {
            return -height;
        }
        return 0f;
    }

    // ----------------------------------------------------------------------------------------
    // Video room
    // ----------------------------------------------------------------------------------------

    /** The video room is up: the session must not lock the user out of the call. */
    public void onVideoRoomOpened() {
        videoRoomOpen = true;
        // The static flag also makes the lockout receivers drop their alarms while the call lasts.
        suppressSessionTimers = true;
        cancelTimers();
    }

    /** The video room closed: the loading shown while leaving it (VideoVisitScreen2's exit) ends. */
    public void onVideoRoomClosed() {
        videoRoomOpen = false;
        suppressSessionTimers = false;
        setLoading(false);
        // Counted as activity, so the lockout timers start again after the call.
        onUserActivity();
    }

    // ----------------------------------------------------------------------------------------
    // Session
    // ----------------------------------------------------------------------------------------

    /** User activity; app.SessionActivity restarts the lockout timers here. */
    public void onUserActivity() {
    }

    /** Starts an outside activity for an action; app.SessionActivity routes its result. */
    public void startActionActivity(Action action) {
    }

    /** The attestation key for the root check changed; app.SessionActivity restarts the check. */
    public void onSectionChanged(String section) {
    }

    /** Lockout waits while a video visit or a service request is in front. */
    public boolean isLockoutSuspended() {
        return suppressSessionTimers || videoRoomOpen || serviceRequestActive;
    }

    public void cancelTimers() {
        // Before onCreate nothing is cancelled, and the stored deadline stays.
        if (alarmManager == null) {
            return;
        }
        if (logoutPendingIntent != null) {
            alarmManager.cancel(logoutPendingIntent);
        }
        if (warningPendingIntent != null) {
            alarmManager.cancel(warningPendingIntent);
        }
        // No logout deadline is pending now (app.SessionActivity stores it with the alarms).
        SdkCore.removePref("pref_app_lockout");
    }

    private void onSessionWarning() {
        if (SdkCore.session == null || isLockoutSuspended()) {
            return;
        }
        String appName = getApplicationInfo().loadLabel(getPackageManager()).toString();
        // One minute from now in 12-hour time, for example "3:05 PM".
        String endTime = new org.joda.time.DateTime().plusMinutes(1)
                .toString(org.joda.time.format.DateTimeFormat.forPattern("h:mm a"));
        // The localized text may use "%1$@" and "%2$@"; those are replaced directly.
        String text = localize("Your %s session will end at %s")
                .replace("%1$@", appName).replace("%2$@", endTime);
        // A text with "%s" placeholders, such as the untranslated key, is formatted instead: "Your
        // %s session will end at %s" gets the app name and the end time.
        if (text.contains("%s")) {
            text = String.format(Locale.getDefault(), text, appName, endTime);
        }
        Field2 stay = new Field2();
        stay.title = localize("OK");
        // Using the alert counts as activity, which restarts the timers.
        stay.clickActionListener = field -> onUserActivity();
        // Not cancelable and without a cancel button, so the warning stays until OK is tapped.
        showAlert(null, null, text, null, java.util.Collections.singletonList(stay), false, null);
    }

    private void onSessionTimeout() {
        if (SdkCore.session == null || isLockoutSuspended()) {
            return;
        }
        // The alert is shown by logout's final runnable, after the entry screen, so it sits over
        // that screen.
        logout(true, () -> showAlert(null, null, localize("Your session ended"), localize("OK"), null, true, null));
    }

    /**
     * Ends the session: the timers stop, the session is logged out (see User) and, with
     * resetPhoenix, the app starts again from its entry screen. The runnable runs last.
     */
    public void logout(boolean resetPhoenix, Runnable runnable) {
        cancelTimers();
        pendingLogout = false;
        // Open alerts and dialogs close without their cancel callbacks.
        dismissAlertNow(false);
        dismissDialog();
        if (SdkCore.session != null) {
            User.logOutBackgroundTasks();
        }
        // The next session schedules its token refresh again on the next resume.
        tokenRefreshScheduled = false;
        if (resetPhoenix) {
            showEntryScreen(AppEvent.APP_INITIALIZATION);
        }
        if (runnable != null) {
            // Runs last, so anything it shows appears over the entry screen and is not removed by
            // the reset.
            runnable.run();
        }
    }

    /** Saved sign-in name of the remembered user, or null. */
    public String savedUsername() {
        return SdkCore.userData != null ? SdkCore.userData.username : null;
    }

    /** Sign-in secrets are never kept by the host. */
    public String savedPassword() {
        return null;
    }

    /** Clears the sign-in field shown by the auth prompt. */
    public void clearInputs() {
        if (usernameField != null) {
            usernameField.setText(null);
        }
    }
}
