/*
 * Runs a video visit. The opening event loads the consultation id and video credentials, asks for
 * camera and microphone access, then builds a VideoRoomController and starts waiting-room polling.
 * The polling service's broadcasts update the status text and end the visit on completion or
 * cancellation. Once the call connects, the first child screen's fields are laid out as
 * waiting-room content inside the controller. Leaving goes through endVisit, which disconnects and
 * then resets shared state in leaveRoom. Connection failures go through endCall, which resets the
 * same SdkCore flags, receiver and video screen reference without disconnecting.
 */
package app.screens;

import threading.BackgroundExecutor;

import a9.ConferenceStats;
import a9.VideoAuthDetails;
import a9.VideoLogger;
import a9.VideoRoomController;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.events.AppEvent;
import app.events.EventSource;

import app.format.Formatter;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.DialogModel;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.WaitingRoomPollingService;
import com.gardafen.members.sdk.views.CarouselView2;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.CtaButton;

import app.ui.ActionCallback;
import app.ui.AppUtils;
import app.ui.ColorUtils;
import app.ui.EventCategory;
import app.ui.FormField;
import app.ui.DebugLog;
import app.ui.PermissionResultListener;
import app.ui.ScreenParser;

import app.db.AttrIds;
import app.db.ViewIds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import app.network.ApiClient;

import app.format2.LocationParamsKt;

import org.json.JSONArray;
import org.json.JSONObject;

import app.chat.BaseScreen;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class VideoVisitScreen2 extends VideoVisitScreen {
   /**
    * First child of the opened screen, set once permissions are granted. It stays null when there
    * are no child screens, and then buildFields adds no fields.
    */
   private Screen screen;
   private VideoRoomController controller;
   private Field2 exitButtonField;
   private Screen helpModalScreen;
   private Screen imageUploadScreen;
   private CarouselView2 scrollView;
   private TextView statusText;
   /**
    * Name of the modal opened from the room while the header is shown. setHeaderVisible hides the
    * header only for a matching name, then clears it.
    */
   private String activeScreenName;
   private LinearLayout rootLayout;
   /**
    * True from the opening event until the call connects or is torn down.
    */
   public boolean loading;
   /**
    * Colour name for the fallback exit dialog button. It is replaced by the child screen's bar
    * colour when that is non-empty.
    */
   private String barColor = "purple";
   public ActionCallback loadingDialog;
   /**
    * Registered for consult_status_intent only when polling starts, and unregistered by endCall
    * and leaveRoom.
    */
   private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         if (intent != null) {
            if (intent.getExtras() != null) {
               Bundle bundle = intent.getExtras();
               String statusTextStr = bundle.getString("status_text");
               int consultId = bundle.getInt("consultation_id");
               String consultStatus = bundle.getString("consult_status");
               // Broadcasts for another consultation are dropped, so they cannot change this room.
               if (consultId != VideoVisitScreen2.this.consultId) {
                  return;
               }

               // The status is saved only together with a text update. A broadcast that arrives
               // before buildFields has found the status view still ends the visit below, but
               // saves nothing.
               if (statusTextStr != null && statusText != null) {
                  statusText.setText(statusTextStr);
                  statusText.setContentDescription(statusTextStr);
                  SdkCore.putStringPref("pref_consult_status", consultStatus);
               }

               // Completed or Cancelled, in any letter case, ends the visit with no custom action.
               if (consultStatus != null
                   && (consultStatus.equalsIgnoreCase("Completed")
                       || consultStatus.equalsIgnoreCase("Cancelled"))) {
                  endVisit(null);
               }
            }
         }
      }
   };

   /**
    * Teardown when the call cannot start or fails. It shows the header, stops status updates and
    * resets the shared SdkCore flags and accessibility. It finishes the activity only in an
    * embedded, video-only task, and never calls disconnect on the controller.
    */
   private void endCall(boolean showError) {
      if (showError) {
         activity.showErrorMessage(SdkCore.listener.getLocalizedString("Error connecting to video call. Please try again later."));
      }

      if (this.loadingDialog != null) {
         this.loadingDialog.onDismiss();
      }

      this.updateHeader(true);
      this.unregisterStatusReceiver();
      SdkCore.piwikReady = false;
      this.activity.onVideoRoomClosed();
      this.context.videoScreen = null;
      this.loading = false;
      SdkCore.trackingEnabled = true;
      this.restoreAccessibility();
      if (AppUtils.isEmbedded() && AppUtils.isVideoOnlyTask(this.activity)) {
         this.activity.finish();
      }
   }

   private void startLocationUpdates() {
      // Location is requested only when canSendLocation holds; a failure is only logged.
      if (this.canSendLocation()) {
         this.activity.locationHelper.startLocationFlow(this::logLocationFailure, this);
      }
   }

   /**
    * Runs granted at once when both permissions are already held; otherwise it installs a result
    * listener and asks for them. If another request is already pending, neither runnable runs, so
    * the caller gets no callback at all.
    */
   private void checkPermissionsThen(Runnable granted, Runnable denied) {
      if (this.hasVideoPermissions()) {
         granted.run();
      } else {
         if (this.activity.isPermissionRequestPending()) {
            return;
         }

         this.activity.setPermissionResultListener(new PermissionResultListener() {
            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
               VideoVisitScreen2.this.activity.permissionPending = false;
               // Results for other request codes are ignored, but they still clear the pending
               // flag that is set below.
               if (requestCode == 56789) {
                  boolean valid = true;
                  // Any single result other than granted (zero) sends the whole request to the
                  // denied path.
                  for (int i = 0; i < grantResults.length; ++i) {
                     if (grantResults[i] != 0) {
                        valid = false;
                     }
                  }

                  if (valid) {
                     granted.run();
                  } else {
                     denied.run();
                     if (!AppUtils.isEmbedded()) {
                        VideoVisitScreen2.this.activity.showErrorMessage(SdkCore.listener.getLocalizedString("Required permission denied"));
                     }
                  }
               }
            }
         });
         MainActivity mainActivity = this.activity;
         mainActivity.permissionPending = true;
         mainActivity.requestPermissions(new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"}, 56789);
      }
   }

   /**
    * Whether camera and microphone access, the two permissions the visit requests, are both held.
    */
   private boolean hasVideoPermissions() {
      return this.activity.checkSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED
          && this.activity.checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED;
   }

   /**
    * Writes the polling settings into preferences and returns whether polling should run. With no
    * config object, the defaults 20, 40, 120 and 3.0 are stored and true is returned. With enable
    * false, nothing is stored and false is returned. Otherwise each missing key falls back to its
    * default, so {"interval_foreground": 10} stores 10, 40, 120 and 3.0.
    */
   private boolean applyPollingConfig() {
      Object config = AppUtils.getScreenValue(this.getScreen(), "status_polling_config");
      if (!(config instanceof JSONObject)) {
         SdkCore.putLongPref("pref_polling_config_foreground_delay", 20L);
         SdkCore.putLongPref("pref_polling_config_background_delay", 40L);
         SdkCore.putLongPref("pref_polling_max_time", 120L);
         SdkCore.putFloatPref("pref_polling_config_failure_coeff", 3.0F);
         return true;
      }

      JSONObject polling = (JSONObject) config;
      DebugLog.info(this, "WaitingRoomPolling config: " + polling);
      boolean enable = polling.optBoolean("enable", true);
      if (!enable) {
         return false;
      }

      int foregroundDelay = polling.optInt("interval_foreground", 20);
      int backgroundDelay = polling.optInt("interval_background", 40);
      int maxPollingTime = polling.optInt("max_polling_time", 120);
      float failureCoefficient = (float) polling.optDouble("failure_coefficient", 3.0D);
      SdkCore.putLongPref("pref_polling_config_foreground_delay", foregroundDelay);
      SdkCore.putLongPref("pref_polling_config_background_delay", backgroundDelay);
      SdkCore.putLongPref("pref_polling_max_time", maxPollingTime);
      SdkCore.putFloatPref("pref_polling_config_failure_coeff", failureCoefficient);
      return true;
   }

   private String getSendLocationUrl() {
      Object obj = AppUtils.getScreenValue(this.getScreen(), "send_location_url");
      // Any non-string value, a missing one included, counts as no URL, which turns off location
      // sending.
      return obj instanceof String ? (String) obj : null;
   }

   /**
    * Runs from the controller's disconnect callback. In an embedded, video-only task it finishes
    * the activity with the same animation attribute for enter and exit, and skips both
    * customAction and the state reset. Otherwise it runs customAction first and then clears the
    * room's shared state.
    */
   private void leaveRoom(Runnable customAction) {
      this.unregisterStatusReceiver();
      if (AppUtils.isEmbedded() && AppUtils.isVideoOnlyTask(this.activity)) {
         this.activity.finish();
         Activity exitingActivity = this.activity;
         int transition = AttrIds.sizeAttr;
         exitingActivity.overridePendingTransition(transition, transition);
      } else {
         if (customAction != null) {
            customAction.run();
         }

         this.context.videoScreen = null;
         SdkCore.piwikReady = false;
         this.activity.onVideoRoomClosed();
         this.loading = false;
         SdkCore.trackingEnabled = true;
      }

   }

   /**
    * Opens the image upload screen as a modal, copying member_id when the current request has one.
    * It then shows the header and hides the video; onScreenChanged later brings the video back and
    * hides the header.
    */
   private void onUploadImageClick(View button) {
      BaseScreen dialog = Screen.loadScreenByName(this.context, this.imageUploadScreen.name);
      if (this.request.params.containsKey("member_id")) {
         dialog.request.params.put("member_id", this.request.params.get("member_id"));
      }

      this.activeScreenName = this.imageUploadScreen.name;
      this.updateHeader(true);
      this.activity.navigator.showModalScreen(dialog, null);
      this.controller.setVideoVisible(false);
   }

   /**
    * Same flow as the upload modal, but the controller comes from the screen factory and is given
    * the preloaded help screen.
    */
   private void onHelpModalClick(View button) {
      BaseScreen helpModal = this.activity.screenFactory.createController(this.helpModalScreen.osController);
      helpModal.screen = this.helpModalScreen;
      this.activeScreenName = this.helpModalScreen.name;
      this.updateHeader(true);
      this.activity.navigator.showModalScreen(helpModal, null);
      this.controller.setVideoVisible(false);
   }

   /**
    * When showing, the main container's top margin is set to the header's height so content starts
    * below it. A hide applies only when either name is null or the names match. With
    * activeScreenName ImageUploadInfo, a change to any other screen keeps the header, while
    * ImageUploadInfo hides it and clears the name. Nothing happens without a root header view.
    */
   private void setHeaderVisible(boolean visible, String requestingScreen) {
      if (SdkCore.rootView != null) {
         if (visible) {
            SdkCore.rootView.setVisibility(View.VISIBLE);
            ((ViewGroup.MarginLayoutParams) this.activity.mainContainer.getLayoutParams()).topMargin = SdkCore.rootView.getLayoutParams().height;
         } else if (requestingScreen == null || this.activeScreenName == null || requestingScreen.equals(this.activeScreenName)) {
            SdkCore.rootView.setVisibility(View.GONE);
            ((ViewGroup.MarginLayoutParams) this.activity.mainContainer.getLayoutParams()).topMargin = 0;
            this.activeScreenName = null;
         }
      }

   }

   /**
    * Resets the content view to default focus and accessibility handling; called on both teardown
    * paths and at the start of endVisit.
    */
   private void restoreAccessibility() {
      if (this.activity.contentView != null) {
         ((ViewGroup) this.activity.contentView).setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
         this.activity.contentView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
      }

   }

   /**
    * Each parsable exit_actions entry goes through onAction with a null sender. A null sender
    * never matches exitButtonField, so exit actions cannot trigger endVisit again. Entries that
    * fail to parse are skipped.
    */
   private void runExitActions() {
      Object actions = AppUtils.getScreenValue(this.getScreen(), "exit_actions");
      if (actions instanceof JSONArray) {
         JSONArray actionArray = (JSONArray) actions;

         for (int i = 0; i < actionArray.length(); ++i) {
            Action action = ScreenParser.parseAction(actionArray.optJSONObject(i));
            if (action != null) {
               DebugLog.info(this, "Video room exit action: " + action);
               this.onAction(action, null);
            }
         }
      }

   }

   /**
    * Lays out the waiting-room content once the call is ready. The layout starts fully transparent
    * and is handed to the controller before any field is added. Fields flagged TDFieldOptionIgnore
    * are skipped, and after the last field a layout listener fades the content in.
    */
   private void buildFields() {
      if (this.loadingDialog != null) {
         this.loadingDialog.onDismiss();
      }

      float density = this.activity.getResources().getDisplayMetrics().density;
      if (this.screen != null) {
         this.rootLayout = new LinearLayout(this.context);
         this.rootLayout.setOrientation(LinearLayout.VERTICAL);
         // Opaque white, and the layout params fill the container in both directions.
         this.rootLayout.setBackgroundColor(-1);
         this.rootLayout.setAlpha(0.0F);
         FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
         this.rootLayout.setLayoutParams(params);
         this.controller.setWaitingRoomContent(this.rootLayout);
         Iterator fieldIterator = this.screen.fields.iterator();

         while (true) {
            Field2 field;
            do {
               if (!fieldIterator.hasNext()) {
                  // Fade the waiting room content in once it has been laid out
                  this.rootLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                     @Override
                     public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        ValueAnimator anim = ValueAnimator.ofFloat(new float[]{0.0F, 1.0F});
                        anim.setDuration(750L);
                        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                           @Override
                           public void onAnimationUpdate(ValueAnimator animation) {
                              VideoVisitScreen2.this.rootLayout.setAlpha((Float) animation.getAnimatedValue());
                           }
                        });
                        anim.start();
                        // Removing the listener keeps later layout passes from replaying the fade.
                        VideoVisitScreen2.this.rootLayout.removeOnLayoutChangeListener(this);
                     }
                  });
                  return;
               }

               field = (Field2) fieldIterator.next();
            } while (field.params.contains("TDFieldOptionIgnore"));

            this.addField(this.rootLayout, null, field);
            if (field.view != null && field.view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
               ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) field.view.getLayoutParams();
               // Margins convert dp to pixels: at density 2.0, 20 dp becomes 40 px.
               if (field.name.equals("gardafenLogo")) {
                  margin.topMargin = Math.round(20.0F * density);
               } else if (field.name.equals("consultStateText") && field.view instanceof TextView) {
                  this.statusText = (TextView) field.view;
                  this.statusText.setGravity(Gravity.CENTER);
                  this.statusText.setText(SdkCore.listener.getLocalizedString("Loading your visit status..."));
                  this.statusText.setContentDescription(SdkCore.listener.getLocalizedString("Loading your visit status..."));
                  if (this.controller != null) {
                     int nextId = this.controller.getFirstFocusableId();
                     this.statusText.setNextFocusForwardId(nextId);
                     this.statusText.setNextFocusDownId(nextId);
                  }

                  this.statusText.setNextFocusLeftId(this.statusText.getId());
                  this.statusText.setNextFocusUpId(this.statusText.getId());
                  // A single focus accessibility event is sent 800 ms later for the loading text.
                  this.activity.getMainHandler().postDelayed(new Runnable() {
                     @Override
                     public void run() {
                        VideoVisitScreen2.this.statusText.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                     }
                  }, 800L);
                  margin.topMargin = Math.round(20.0F * density);
                  margin.bottomMargin = 0;
               } else if (field.view instanceof CarouselView2) {
                  this.scrollView = (CarouselView2) field.view;
                  // Scrolling the carousel minimizes the video when it is not collapsed.
                  this.scrollView.setOnScrollListener(new CarouselView2.ScrollListener() {
                     @Override
                     public void onScrolled() {
                        if (!VideoVisitScreen2.this.controller.isCollapsed()) {
                           VideoVisitScreen2.this.controller.minimize();
                        }

                     }
                  });
               }
            }
         }
      }
   }

   /**
    * Polling starts only when applyPollingConfig returns true. The consult id and start time are
    * stored before the service starts, and then the receiver is registered for its broadcasts.
    */
   private void startWaitingRoomPolling() {
      boolean configExists = this.applyPollingConfig();
      if (configExists) {
         SdkCore.putLongPref("pref_consult_id", this.consultId);
         Intent pollIntent = new Intent(this.activity, WaitingRoomPollingService.class);
         SdkCore.putLongPref("pref_waiting_room_polling_start", System.currentTimeMillis());
         this.activity.startService(pollIntent);
         LocalBroadcastManager.getInstance(this.activity).registerReceiver(this.statusReceiver, new IntentFilter("consult_status_intent"));
      }
   }

   private void unregisterStatusReceiver() {
      LocalBroadcastManager.getInstance(this.activity).unregisterReceiver(this.statusReceiver);
   }

   /**
    * Must run after the controller is built, because it attaches the controller's click listeners.
    * updateHeader(false) hides the header. The upload and help buttons are wired only when screens
    * with those names exist.
    */
   private void setupButtons() {
      if (this.loadingDialog instanceof CtaButton) {
         VideoRoomController.setSpinnerCenter(((CtaButton) this.loadingDialog).getSpinnerCenterLocation());
         SdkCore.trackingEnabled = false;
      }

      this.updateHeader(false);
      SdkCore.piwikReady = true;
      this.controller.setOnExitClickListener(this::onExitClick);
      this.imageUploadScreen = SdkCore.eventSink.findScreenByName("ImageUploadInfo");
      if (this.imageUploadScreen != null) {
         this.controller.setOnUploadClickListener(this::onUploadImageClick);
      }

      this.helpModalScreen = SdkCore.eventSink.findScreenByName("ConsultationHelpModal");
      if (this.helpModalScreen != null) {
         this.controller.setOnHelpClickListener(this::onHelpModalClick);
      }

   }

   /**
    * -1 is the consult id that onEvent treats as not found.
    */
   private boolean canSendLocation() {
      return this.getScreen() != null && this.consultId != -1L && this.getSendLocationUrl() != null;
   }

   /**
    * A dialog named exitDialog in the screen definition takes precedence. Otherwise a built-in
    * alert with one confirm button runs the exit actions and ends the visit.
    */
   private void showExitDialog() {
      Iterator dialogIterator = this.getScreen().dialogs.iterator();

      while (dialogIterator.hasNext()) {
         DialogModel dialog = (DialogModel) dialogIterator.next();
         if (dialog.getName().equals("exitDialog")) {
            this.openExitScreen(dialog);
            return;
         }
      }

      ArrayList<Field2> buttons = new ArrayList<>();
      Field2 field = new Field2();
      field.title = this.activity.getString(17039379);
      field.color = this.barColor;
      field.clickActionListener = new ClickActionListener() {
         @Override
         public void onClick(Field2 field) {
            VideoVisitScreen2.this.activity.showProgress(true);
            VideoVisitScreen2.this.runExitActions();
            VideoVisitScreen2.this.endVisit(null);
         }
      };
      buttons.add(field);
      this.activity.showAlert(null, null, SdkCore.listener.getLocalizedString("Are you sure you want to leave this Video visit?"), this.activity.getString(17039369), buttons, false, null);
   }

   /**
    * The first field named exitButton becomes exitButtonField, which onAction treats as the
    * confirmation that ends the visit. When no call is in progress, that button's action becomes
    * dismiss.
    */
   private void openExitScreen(DialogModel dialog) {
      Iterator fieldIterator = dialog.getFields().iterator();

      while (fieldIterator.hasNext()) {
         Field2 field = (Field2) fieldIterator.next();
         if (field.name.equals("exitButton")) {
            this.exitButtonField = field;
            break;
         }
      }

      if (this.exitButtonField != null && !this.controller.isInCall()) {
         this.exitButtonField.action.value = "dismiss";
      }

      this.activity.showDialogScreen(this, dialog);
   }

   /**
    * Each failure before the permission step ends through showConnectionError with an error
    * message. These are a missing consult id, no auth JSON, or JSON that does not parse into
    * details.
    */
   @Override
   public void onEvent(AppEvent event, HashMap<EventSource, Object> extras) {
      super.onEvent(event, extras);
      this.loading = true;
      FrameLayout root = (FrameLayout) this.activity.findViewById(ViewIds.videoContainer);
      this.consultId = this.loadConsultId();
      DebugLog.info(this, "consultId: " + this.consultId);
      if (this.consultId != -1L) {
         if (AppUtils.isEmbedded()) {
            // The long id is narrowed to int for lastScreenId.
            SdkCore.lastScreenId = (int) this.consultId;
         }

         JSONObject videoDetailsJson = this.loadVideoAuthDetails(this.consultId);
         if (videoDetailsJson != null) {
            final VideoAuthDetails videoDetails = VideoAuthDetails.fromJson(videoDetailsJson);
            if (videoDetails != null) {
               this.checkPermissionsThen(new Runnable() {
                  // Payloads carrying conference_statistic go to the conference stats endpoint,
                  // and all other logs go to the video log endpoint. Nothing is sent when
                  // appConfig is null.
                  private static void sendVideoLog(HashMap logData) {
                     if (SdkCore.appConfig != null) {
                        if (logData.containsKey("conference_statistic")) {
                           SdkCore.appConfig.makeApiCall(ApiClient.HttpMethod.POST, "/api/v2/conference_stats", logData, false);
                        } else {
                           SdkCore.appConfig.makeApiCall(ApiClient.HttpMethod.POST, "/video/log", logData, false);
                        }
                     }

                  }

                  private void hideSpinner() {
                     if (VideoVisitScreen2.this.loadingDialog instanceof CtaButton) {
                        VideoVisitScreen2.this.loadingDialog.onDismiss();
                     }

                  }

                  // buildFields is posted 500 ms later on the main handler, while the progress
                  // view, loading flag and tracking are reset at once.
                  private void onCallReady() {
                     VideoVisitScreen2.this.activity.getMainHandler().postDelayed(() -> {
                        showWaitingRoom();
                     }, 500L);
                     VideoVisitScreen2.this.activity.progressView.setVisibility(View.GONE);
                     VideoVisitScreen2.this.loading = false;
                     SdkCore.trackingEnabled = true;
                  }

                  @Override
                  public void run() {
                     int color = ColorUtils.getPrimaryColor(VideoVisitScreen2.this.context);
                     // The first child screen supplies the waiting-room fields. When its bar
                     // colour is set, that colour overrides the primary colour.
                     if (VideoVisitScreen2.this.getScreen().childScreens.size() > 0) {
                        VideoVisitScreen2.this.screen = VideoVisitScreen2.this.getScreen().childScreens.get(0);
                        if (!VideoVisitScreen2.this.screen.barColor.isEmpty()) {
                           VideoVisitScreen2.this.barColor = VideoVisitScreen2.this.screen.barColor;
                           color = ColorUtils.colorFromName(VideoVisitScreen2.this.context, VideoVisitScreen2.this.screen.barColor);
                        }
                     }

                     ConferenceStats.Sender callback = (logData) -> {
                        sendVideoLog(logData);
                     };
                     VideoLogger logger = new VideoLogger() {
                        @Override
                        public void log(VideoLogger.Level logLevel, String logMessage) {
                           // Only INFO and ERR reach DebugLog, but every level is forwarded to
                           // onLocalPush.
                           if (logLevel == VideoLogger.Level.INFO) {
                              DebugLog.info(this, logMessage);
                           } else if (logLevel == VideoLogger.Level.ERR) {
                              DebugLog.error(this, logMessage);
                           }

                           SdkCore.listener.onLocalPush(EventCategory.UI, logMessage);
                        }
                     };
                     Formatter textFormatter = (textTemplate, textFormat) -> {
                        return formatText(textTemplate, textFormat);
                     };
                     Runnable failureAction = () -> {
                        onCallFailed();
                     };
                     // The first connection callback only hides a CtaButton spinner; the second
                     // one marks the call ready.
                     Runnable retryAction = () -> {
                        hideSpinner();
                     };
                     Runnable successAction = () -> {
                        onCallReady();
                     };
                     VideoVisitScreen2.this.controller = new VideoRoomController.Builder(VideoVisitScreen2.this.context).setContainer(root).setAuthDetails(videoDetails).setBarColor(color).setStatsSender(callback).setLogger(logger).setFormatter(textFormatter).setOnError(failureAction).setConnectionCallbacks(retryAction, successAction).setConsultId(VideoVisitScreen2.this.consultId).build();
                     VideoVisitScreen2.this.startWaitingRoomPolling();
                     VideoVisitScreen2.this.setupButtons();
                     VideoVisitScreen2.this.activity.onVideoRoomOpened();
                     SdkCore.putLongPref("pref_app_lockout", -1L);
                     VideoVisitScreen2.this.startLocationUpdates();
                  }

                  private static String formatText(String textTemplate, Object[] textFormat) {
                     return SdkCore.listener.getLocalizedString(textTemplate, textFormat);
                  }

                  private void onCallFailed() {
                     VideoVisitScreen2.this.endCall(true);
                  }

                  private void showWaitingRoom() {
                     VideoVisitScreen2.this.buildFields();
                  }
               }, new Runnable() {
                  @Override
                  public void run() {
                     if (VideoVisitScreen2.this.loadingDialog != null) {
                        VideoVisitScreen2.this.loadingDialog.onDismiss();
                     }

                     VideoVisitScreen2.this.endCall(false);
                  }
               });
            } else {
               DebugLog.error(this, "Error: videoAuthDetails missing info");
               this.showConnectionError();
            }
         } else {
            DebugLog.error(this, "Error: videoAuthDetails not found ");
            this.showConnectionError();
         }
      } else {
         DebugLog.error(this, "Error: consultId not found ");
         this.showConnectionError();
      }

   }

   @Override
   public void onScreenHidden() {
      super.onScreenHidden();
      SdkCore.piwikReady = false;
      this.activity.onVideoRoomClosed();
   }

   @Override
   public void onAction(final Action action, final Field2 sender) {
      if (this.exitButtonField != null && this.exitButtonField == sender) {
         this.runExitActions();
         this.endVisit(null);
      }

      super.onAction(action, sender);
   }

   /**
    * Shows the header and restores accessibility before asking the controller to disconnect;
    * leaveRoom runs from the disconnect callback. With no controller, only the first three steps
    * happen.
    */
   public void endVisit(final Runnable customAction) {
      this.restoreAccessibility();
      SdkCore.trackingEnabled = false;
      this.updateHeader(true);
      if (this.controller != null) {
         this.controller.disconnect(() -> {
            leaveRoom(customAction);
         });
      }

   }

   @Override
   public void onPause() {
      super.onPause();
      if (this.controller != null) {
         this.controller.onPause();
      }

   }

   @Override
   public void onResume() {
      super.onResume();
      this.checkPermissionsThen(new Runnable() {
         @Override
         public void run() {
            if (VideoVisitScreen2.this.controller != null) {
               VideoVisitScreen2.this.controller.onResume();
            }

         }
      }, new Runnable() {
         @Override
         public void run() {
            VideoVisitScreen2.this.endVisit(null);
         }
      });
   }

   /**
    * The first back press minimizes an expanded video. A later press, or one with no controller,
    * asks whether to leave.
    */
   public void onBackPressed() {
      if (this.controller != null && !this.controller.isMinimized()) {
         this.controller.minimize();
      } else {
         this.showExitDialog();
      }

   }

   @Override
   public boolean onBackNavigation() {
      // The framework's back goes to the room's own handler, which never just leaves.
      this.onBackPressed();
      return true;
   }

   /**
    * Called when the shown screen changes. The video is made visible again only when no modal is
    * presenting, and the header hides only for a matching name.
    */
   public void onScreenChanged(String screenName) {
      if (!this.activity.navigator.isPresentingModal() && this.controller != null) {
         this.controller.setVideoVisible(true);
      }

      this.setHeaderVisible(false, screenName);
   }

   /**
    * Only direct FormField children of the waiting-room layout are updated; nothing happens before
    * buildFields runs.
    */
   @Override
   public void refreshChildren() {
      if (this.rootLayout != null) {
         for (int i = 0; i < this.rootLayout.getChildCount(); ++i) {
            View v = this.rootLayout.getChildAt(i);
            if (v instanceof FormField) {
               ((FormField) v).update();
            }
         }
      }

   }

   @Override
   public void onPermissionGranted() {
      super.onPermissionGranted();
      DebugLog.info(this, "Location permission granted");
      this.activity.locationHelper.requestLocation(this, null, null, null);
   }

   @Override
   public void onLocationReceived(Location location) {
      super.onLocationReceived(location);
      if (this.canSendLocation()) {
         LocationParamsKt.withLocation(this.request, location);
         this.request.params.put("consult_id", this.consultId);
         final String url = this.getSendLocationUrl();
         if (url == null) {
            return;
         }

         BackgroundExecutor.INSTANCE.newThread(() -> {
            sendLocation(url);
         }, "Location send thread").start();
      }

   }

   private void showConnectionError() {
      // Same as endCall(true): shows the connection error and tears down.
      this.endCall(true);
   }

   private void logLocationFailure() {
      DebugLog.debug(this, "Unable to get user precise location");
   }

   private void sendLocation(String url) {
      SdkCore.appConfig.makeApiCall(ApiClient.HttpMethod.POST, url, this.request.params, false);
   }

   private void onExitClick(View button) {
      this.showExitDialog();
   }

   /**
    * Passing true shows the header and false hides it. With no screen name given, a hide always
    * applies.
    */
   private void updateHeader(boolean hide) {
      this.setHeaderVisible(hide, null);
   }
}
