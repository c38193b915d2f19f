/*
 * Runs a chat screen that shows server replies as chat bubbles, with live-chat polling and
 * optional text-to-speech. When the user sends a message, onMessageSent stamps the request with a
 * fresh response_field_id and adds a placeholder bubble. onResponse fills that placeholder with
 * the reply field carrying the same id, and appends any other reply fields as new views. The
 * liveChatActive flag, taken from each response, starts or stops ChatPollingService, asks for exit
 * confirmation and suppresses placeholders. Bubbles collected in fieldViews are what the TTS
 * engine reads aloud once it initializes.
 */
package app.screens;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.ChatPollingService;
import com.gardafen.members.sdk.views.ChatBubbleView;
import com.gardafen.members.sdk.views.EdgeInsets;
import com.gardafen.members.sdk.views.SuggestionChipsView;
import com.gardafen.members.sdk.views.TDImageButton;

import app.chat.ChatFragment;
import app.db.Dimens;
import app.db.DrawableIds;
import app.events.AppEvent;
import app.events.EventSource;
import app.format2.ScreenUtilsKt;
import app.network.ResponseError;
import app.network.ServerResponse;
import app.ui.AppUtils;
import app.ui.DebugLog;
import app.ui.ScreenParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public class ChatScreen extends ChatFragment
{
  /**
   * Request code for the voice-data check; onTtsDataResult ignores results carrying any other
   * code.
   */
  private static final int MY_TTS_DATA_CHECK_CODE = 315571;
  /**
   * Both placeholder colours are defaults that onScreenSet replaces when the screen supplies
   * string values.
   */
  private String placeholderBackground = "0xFFFFFFFF"; // white
  private String placeholderColor = "0xFFCCCCCC"; // gray
  /**
   * Empty bubble shown while a reply is awaited; onResponse fills it only while responseFieldId
   * still matches the id sent with the request.
   */
  private Field2 pendingBubble;
  private UUID responseFieldId;
  /**
   * Most recent context seen in response fields or initial bubbles, echoed back with every sent
   * message.
   */
  private JSONObject chatContext;
  /**
   * Reset on every successful response, so live chat continues only while replies keep carrying
   * live_chat_context.
   */
  private JSONObject liveChatContext;
  private boolean initialized;
  private Integer liveChatSequence = null;
  /**
   * Live-chat state after the last response; a change starts or stops polling, and while true,
   * back navigation needs confirmation.
   */
  private boolean liveChatActive;
  /**
   * Runs the delayed placeholder cleanup; scheduleFieldCleanup clears everything queued on it.
   */
  private Handler handler = new Handler();
  /**
   * Bubbles read aloud when the TTS engine finishes initializing; cleared whenever a response
   * brings a chatBubble field.
   */
  private ArrayList<ChatBubbleView> fieldViews = new ArrayList<>();
  private TDImageButton ttsButton;
  private boolean ttsEnabled;
  private TextToSpeech speech;
  /**
   * Engine init status; speakText stays silent unless it equals SUCCESS.
   */
  private int ttsStatus;
  private String pendingText = "";
  boolean stateFlag = false;

  /**
   * Stops the current utterance but keeps the engine and TTS mode, unlike stopTts.
   */
  public void stopSpeech()
  {
    if (speech != null)
    {
      speech.stop();
    }
  }

  @Override
  protected void setupPrompt()
  {
    super.setupPrompt();
    // onScreenSet later replaces this listener with one reading the flag from the screen it is
    // given.
    chatPrompt.setOnMicEnabledListener(() -> autoEnableTts());
  }

  @Override
  protected void handlePromptSubmit(String message)
  {
    // Text matching a suggestion chip is handled by selecting that chip, and no bubble or request
    // is made here.
    if (tryConsumeMessage(message))
      return;
    addOptionField(message);
    super.handlePromptSubmit(message);
    // Posted so the session bubble animates and the view scrolls only after the current work on
    // the main view has run.
    activity.getMainView().post(() -> advanceToNextField());
  }

  @Override
  public void onError(ResponseError error)
  {
    super.onError(error);
    // A failed request must not leave an empty placeholder on screen.
    clearPendingBubble();
  }

  private void clearPendingBubble()
  {
    // If the placeholder was already detached, for example by removeFinishedFields, the pending
    // state is left untouched.
    if (pendingBubble != null && contentLayout.indexOfChild(pendingBubble.view) != -1)
    {
      contentLayout.removeView(pendingBubble.view);
      pendingBubble = null;
      responseFieldId = null;
    }
  }

  @Override
  public void onResponse(ServerResponse response)
  {
    super.onResponse(response);
    if (!response.success)
      return;
    liveChatContext = null;
    // Check if this response contains any new chat bubbles
    for (int i = 0; i < response.fields.size(); i++)
    {
      // Any chatBubble field in the response restarts the TTS list, so it holds only this
      // response's bubbles.
      Field2 field = response.fields.get(i);
      if (field.type.equals("chatBubble"))
        fieldViews.clear();
    }
    // Ends up reflecting the last field that carries live_chat_context, or false when none does.
    boolean isLiveChat = false;
    for (int i = 0; i < response.fields.size(); i++)
    {
      Field2 field = response.fields.get(i);
      final Object ctx = AppUtils.getFieldValue(field, "context");
      if (ctx instanceof JSONObject)
        chatContext = (JSONObject) ctx;
      final Object liveChatCtx = AppUtils.getFieldValue(field, "live_chat_context");
      if (liveChatCtx instanceof JSONObject)
      {
        liveChatContext = (JSONObject) liveChatCtx;
        isLiveChat = liveChatContext.optBoolean("is_live_chat");
        liveChatSequence = liveChatContext.optInt("sequence");
      }
      final Object id = AppUtils.getFieldValue(field, "response_field_id");
      Field2 coreField = field;
      // The placeholder is filled only if it is still attached, the field's response_field_id
      // string equals the id sent, and both have the same type. Example: with id X sent, the first
      // matching chatBubble field fills it, and because pendingBubble becomes null, later fields
      // take the else branch.
      if (pendingBubble != null //
          && contentLayout.indexOfChild(pendingBubble.view) != -1 //
          && id instanceof String //
          && responseFieldId != null //
          && responseFieldId.toString().equals((String) id) //
          && pendingBubble.type.equals(field.type))
      {
        responseFieldId = null;
        if (ttsEnabled)
        {
          speakText(field.title);
        }
        if (field.params.contains("TDFieldOptionDismissKeyboard"))
          AppUtils.hideKeyboard(chatPrompt);

        // Received response for latest response field
        ChatBubbleView bubble = (ChatBubbleView) pendingBubble.view;
        bubble.setField(field);
        // The placeholder view is reused, so the pending field stays the owner of the view
        // that gets focused below.
        coreField = pendingBubble;
        // From here on, the remaining fields of this response are appended as new views.
        pendingBubble = null;

        fieldViews.add(bubble);
      }
      else
      {
        // Didn't receive response for the latest response field
        clearPendingBubble();
        addField(contentLayout, -1, field);
        if (field.view instanceof ChatBubbleView)
        {
          if (ttsEnabled)
          {
            speakText(field.title);
          }
          ChatBubbleView chatBubbleView = (ChatBubbleView) field.view;
          // Set only on bubbles appended here, not on a filled placeholder.
          chatBubbleView.forcePlaceholder = true;
          fieldViews.add(chatBubbleView);
        }
      }
      // Each bubble, filled or new, gets its timestamp refreshed and is scrolled into view.
      if (coreField.view instanceof ChatBubbleView)
        focusField((ChatBubbleView) coreField.view);
    }

    // Entering live chat shuts down TTS if it was on.
    if (liveChatActive == false && isLiveChat && ttsEnabled)
    {
      DebugLog.info(this, " user switched to live chat while TTS was enabled.");
      stopTts();
    }
    // Polling changes only on a transition, so consecutive live-chat responses do not restart the
    // service.
    if (isLiveChat != liveChatActive)
      setChatPolling(isLiveChat);
    liveChatActive = isLiveChat;
    // A null text makes the notification fall back to the screen's default background message.
    if (liveChatActive && MainActivity.isInForeground == false && SdkCore.listener != null)
    {
      showBackgroundNotification(null);
    }
  }

  @Override
  public void onScreenSet(Screen screen)
  {
    super.onScreenSet(screen);
    // Values that are not strings are ignored and the current colours stay.
    final Object pc = AppUtils.getScreenValue(screen, "placeholder_color");
    if (pc instanceof String)
      placeholderColor = (String) pc;
    final Object pb = AppUtils.getScreenValue(screen, "placeholder_background");
    if (pb instanceof String)
      placeholderBackground = (String) pb;
    final String titleText = screen.title;
    if (titleText != null)
    {
      // The title is set on the navigator but kept hidden.
      navigator.setTitle(titleText, "black");
      navigator.setTitleVisible(false);
    }
    chatPrompt.setOnMicEnabledListener(() -> autoEnableTtsFromData(screen));
    chatPrompt.setEditTextBackgroundColor(Color.WHITE);
    configureTopBar();
    // Each call adds a new TTS button to the header, and ttsButton refers to the latest one.
    addTtsButton();
    applyFieldPadding(screen.fields);
  }

  @Override
  public void onScreenHidden()
  {
    super.onScreenHidden();
    AppUtils.hideKeyboard(activity);
  }

  @Override
  public void onBackPressed(Runnable action)
  {
    // During live chat, leaving goes through the exit dialog; otherwise it proceeds at once.
    if (liveChatActive)
      showExitConfirmation(() -> super.onBackPressed(action));
    else
      super.onBackPressed(action);
  }

  public void onNavigateAway(Runnable action)
  {
    if (liveChatActive)
      showExitConfirmation(action);
    else
      action.run();
  }

  /**
   * All four texts must be present in the screen data; if any is missing, the action runs without
   * a dialog. The OK button colour defaults to "blue", and only the OK button carries the action.
   */
  private void showExitConfirmation(Runnable action)
  {
    final Object titleObj = AppUtils.getScreenValue(screen, "exit_confirmation_title");
    String title = titleObj instanceof String ? (String) titleObj : null;

    final Object msgObj = AppUtils.getScreenValue(screen, "exit_confirmation_message");
    String message = msgObj instanceof String ? (String) msgObj : null;

    final Object okBtnObj = AppUtils.getScreenValue(screen, "exit_confirmation_button_ok");
    String okBtnText = okBtnObj instanceof String ? (String) okBtnObj : null;

    final Object cancelBtnObj = AppUtils.getScreenValue(screen, "exit_confirmation_button_cancel");
    String cancelBtnText = cancelBtnObj instanceof String ? (String) cancelBtnObj : null;

    if (title == null || message == null || okBtnText == null || cancelBtnText == null)
    {
      action.run();
      return;
    }

    final Object btnColorObj = AppUtils.getScreenValue(screen, "exit_confirmation_button_ok_button_color");
    String btnColor = btnColorObj instanceof String ? (String) btnColorObj : "blue";

    final ArrayList<Field2> buttons = new ArrayList<>();
    final Field2 primeBtn = new Field2();
    primeBtn.title = okBtnText;
    primeBtn.color = btnColor;
    primeBtn.clickActionListener = (Field2 field) -> confirmExit(action, field);
    buttons.add(primeBtn);

    activity.showAlert(title, null, message, cancelBtnText, buttons, false, null);
  }

  private void confirmExit(Runnable originalAction, Field2 field)
  {
    // Marks the exit as confirmed on the activity before running the deferred navigation.
    activity.setExitConfirmed(true);
    originalAction.run();
  }

  /**
   * The action value is read as a delay in seconds, and a parse result of -1 does nothing.
   * Otherwise a placeholder is created when none is on screen, and every placeholder is removed
   * after the delay; for example, "5" gives cleanup after 5000 ms.
   */
  protected void onAction(Action action)
  {
    final int delaySeconds = AppUtils.parseIntOrMinusOne(action.value);
    if (delaySeconds != -1)
    {
      if (findActiveField() == null)
      {
        createChatBubble();
        scheduleScrollToBottom();
      }
      scheduleFieldCleanup(delaySeconds);
    }
  }

  /**
   * Every call puts a new id into the request params, overwriting the previous one, so an older
   * placeholder can no longer be matched by a reply.
   */
  public ChatBubbleView createChatBubble()
  {
    responseFieldId = UUID.randomUUID();
    request.params.put("response_field_id", responseFieldId);

    pendingBubble = new Field2();
    pendingBubble.type = "chatBubble";
    pendingBubble.color = placeholderBackground;

    addField(contentLayout, -1, pendingBubble);

    ChatBubbleView bubble = (ChatBubbleView) pendingBubble.view;
    bubble.setPlaceholder(placeholderColor);
    return bubble;
  }

  /**
   * Removes every placeholder bubble; decrementing i keeps the loop from skipping the child that
   * shifts into the removed slot.
   */
  private void removeFinishedFields()
  {
    for (int i = 0; i < contentLayout.getChildCount(); i++)
    {
      View child = contentLayout.getChildAt(i);
      if (child instanceof ChatBubbleView)
      {
        ChatBubbleView bubble = (ChatBubbleView) child;
        if (bubble.isPlaceholder())
        {
          contentLayout.removeView(bubble);
          i--;
        }
      }
    }
  }

  /**
   * Ends live chat, stopping polling if it was running, and clears placeholders. It then shows the
   * field the screen defines under key, when that value is a JSON object.
   */
  private void showServerMessage(String key)
  {
    if (liveChatActive)
      setChatPolling(false);
    liveChatActive = false;
    liveChatContext = null;
    removeFinishedFields();

    final Object obj = AppUtils.getScreenValue(screen, key);
    if (obj instanceof JSONObject)
    {
      Field2 field = ScreenParser.parseField((JSONObject) obj, null, false, null, null);

      if (MainActivity.isInForeground == false && SdkCore.listener != null)
      {
        showBackgroundNotification(field.title);
      }

      addField(contentLayout, -1, field);

      if (field.view instanceof ChatBubbleView)
      {
        focusField((ChatBubbleView) field.view);
      }
    }
  }

  /**
   * The title always comes from the screen data; the message is ttl, or the screen's default
   * message when ttl is null.
   */
  private void showBackgroundNotification(String ttl)
  {
    final Object bnt = AppUtils.getScreenValue(screen, "background_message_notification_title");
    String notificationTitle = bnt instanceof String ? (String) bnt : null;
    if (ttl == null)
    {
      final Object bnm = AppUtils.getScreenValue(screen, "background_message_notification_message");
      ttl = bnm instanceof String ? (String) bnm : null;
    }
    try
    {
      // The host activity is looked up by name; when it cannot be loaded, no notification is
      // posted.
      Class mainActivity = Class.forName("com.gardafen.members.AppMainActivity");
      final Notification newMessageNotification = SdkCore.listener.buildNotification(notificationTitle, ttl, activity, mainActivity, null, false, "NOTIFICATION_CHANNEL_ID_USER_SESSION");
      // This assignment replaces any flags the builder set with auto-cancel alone.
      newMessageNotification.flags = Notification.FLAG_AUTO_CANCEL;
      final NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
      // Reusing one notification id means a newer message replaces the earlier notification
      // instead of stacking.
      notificationManager.notify(2, newMessageNotification);
    }
    catch (ClassNotFoundException e)
    {
      // host activity not available, no notification is shown
    }

  }

  public void scheduleFieldCleanup(int seconds)
  {
    // Only the latest requested delay takes effect, because earlier pending cleanups are cancelled
    // first.
    handler.removeCallbacksAndMessages(null);
    handler.postDelayed(() -> {
      removeFinishedFields();
    }, seconds * 1000);
  }

  /**
   * Scans from the bottom, so the newest placeholder is returned, or null when none exists.
   */
  private ChatBubbleView findActiveField()
  {
    for (int i = contentLayout.getChildCount() - 1; i >= 0; i--)
    {
      View child = contentLayout.getChildAt(i);
      if (child instanceof ChatBubbleView && ((ChatBubbleView) child).isPlaceholder())
      {
        return (ChatBubbleView) child;
      }
    }
    return null;
  }

  @Override
  public void onEvent(AppEvent eventSrc, HashMap<EventSource, Object> eventData)
  {
    super.onEvent(eventSrc, eventData);
    // Runs until at least one bubble exists. It collects the initial bubbles for TTS and takes
    // their context. Only the first bubble's animation gets the keyboard callback, because action
    // is nulled after use.
    if (!initialized)
    {
      Runnable action = () -> showKeyboard();
      for (int i = 0; i < contentLayout.getChildCount(); i++)
      {
        View view = contentLayout.getChildAt(i);
        if (view instanceof ChatBubbleView == false)
          continue;
        ChatBubbleView bubbleView = (ChatBubbleView) view;
        final Object ctx = AppUtils.getFieldValue(bubbleView.getField(), "context");
        if (ctx instanceof JSONObject)
          chatContext = (JSONObject) ctx;

        fieldViews.add(bubbleView);
        bubbleView.animateIn(action);
        action = null;
        initialized = true;
      }
    }

    // force focus on prompt
    chatPrompt.requestFocusFromTouch();
    chatPrompt.requestFocus();
    navigator.setHeaderBackground(Color.WHITE, null);
    rootView.setBackgroundColor(Color.WHITE);
  }

  private void showKeyboard()
  {
    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    // Forces the soft keyboard to toggle rather than waiting for the prompt to request it.
    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
  }

  @Override
  public void onPause()
  {
    super.onPause();
    saveFieldValues();
    // Leaving during live chat sends the screen's exit_action with the live context, but only when
    // both are present.
    if (liveChatActive)
    {
      final Object action = AppUtils.getScreenValue(screen, "exit_action");
      if (action instanceof JSONObject && liveChatContext != null)
      {
        request.params.put("live_chat_context", liveChatContext);
        // This two-argument call goes to the inherited handler, not to the one-argument onAction
        // above.
        onAction(ScreenParser.parseAction((JSONObject) action), null);
      }
    }
    if (ttsEnabled)
    {
      stopTts();
    }
    AppUtils.hideKeyboard(activity);
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // Leaving the chat ends its polling.
    if (liveChatActive)
      setChatPolling(false);
  }

  /**
   * While live chat lasts, the agent's answers come through ChatPollingService, which this screen's
   * data configures (its action, intervals and notification text) and which hands them to this
   * controller.
   */
  private void setChatPolling(boolean on)
  {
    final Intent intent = new Intent(activity, ChatPollingService.class);
    // The static controller is how the running service reaches this screen; it is cleared when
    // polling stops.
    ChatPollingService.controller = on ? this : null;
    if (on)
    {
      // The whole screen data is passed to the service as one string extra.
      intent.putExtra(ChatPollingService.INTENT_KEY, String.valueOf(ScreenUtilsKt.getScreenData(screen)));
      activity.startService(intent);
    }
    else
      activity.stopService(intent);
  }

  @Override
  public void onStop()
  {
    super.onStop();
    if (ttsEnabled)
    {
      stopTts();
    }
    AppUtils.hideKeyboard(activity);
  }

  @Override
  protected void onMessageSent(String message)
  {
    super.onMessageSent(message);
    // Both stored contexts travel with each message. In live chat, replies come through polling,
    // so no placeholder is made and stale ones are removed. Otherwise live_chat_context is dropped
    // again and a placeholder with a new id is added.
    request.params.put("message", message);
    if (chatContext != null)
      request.params.put("context", chatContext);
    if (liveChatContext != null)
      request.params.put("live_chat_context", liveChatContext);
    if (liveChatActive)
    {
      removeFinishedFields();
      if (liveChatContext != null)
        request.params.put("live_chat_context", liveChatContext);
    }
    else
    {
      request.params.remove("live_chat_context");
      createChatBubble();
    }
  }

  public void showNoConnectionMessage()
  {
    showServerMessage("message_no_connection");
  }

  @Override
  public void onInputDisabled()
  {
    // Disabled input is treated as a lost connection.
    showNoConnectionMessage();
  }

  public void showNoResponseMessage()
  {
    showServerMessage("message_no_response");
  }

  public void setPendingText(String autoText)
  {
    pendingText = autoText;
  }

  public String getPendingText()
  {
    return pendingText;
  }

  /**
   * Only the bottom-most SuggestionChipsView is tried, and its result is returned even when no
   * chip matches. Null or empty text returns false.
   */
  private boolean tryConsumeMessage(String autoText)
  {
    if (autoText == null || autoText.isEmpty())
      return false;
    for (int i = contentLayout.getChildCount() - 1; i >= 0; i--)
    {
      final View child = contentLayout.getChildAt(i);
      if (child instanceof SuggestionChipsView)
      {
        SuggestionChipsView chipsView = (SuggestionChipsView) child;
        return chipsView.selectChipByText(autoText);
      }
    }
    return false;
  }

  /**
   * Builds a thin grey line pinned to the bottom of a RelativeLayout, with its height taken from
   * the header separator dimension.
   */
  public static View createSeparatorView(MainActivity activity)
  {
    final View view = new View(activity);
    view.setBackgroundColor(0xFF979797);
    final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, activity.dimenPixels(Dimens.headerSeparatorHeight));
    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    view.setLayoutParams(lp);
    return view;
  }

  /**
   * Stretches the back button to the full header height and tints it. It adds the separator,
   * collapses the title area to zero height, hides the nav bar and removes the root padding.
   */
  private void configureTopBar()
  {
    final ImageButton backButton = navigator.header.backButton;
    final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) backButton.getLayoutParams();
    lp.topMargin = 0;
    lp.rightMargin = 0;
    lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
    backButton.setPadding(0, 0, activity.dimenPixels(Dimens.headerButtonPadding), 0);
    backButton.setImageResource(DrawableIds.backArrow);
    backButton.setColorFilter(0xFF969696, PorterDuff.Mode.SRC_IN);
    navigator.header.addView(createSeparatorView(activity));
    final ViewGroup.LayoutParams logoLayout = navigator.header.titleLayout.getLayoutParams();
    logoLayout.height = 0;
    navigator.setNavBarVisibility(View.GONE);
    rootView.setPadding(0, 0, 0, 0);
  }

  /**
   * Chip insets are in font-size units and are scaled by the default font size and rounded. The
   * left side also adds the bubble icon width plus two icon margins so chips align with bubble
   * text. Example: left inset 1, font size 16, icon margin 8 and icon size 32 give 16 + 48 = 64.
   */
  private void applyFieldPadding(List<Field2> fields)
  {
    for (Field2 field : fields)
    {
      if (field.view instanceof SuggestionChipsView)
      {
        final EdgeInsets insets = field.padding;
        final int x = ChatBubbleView.getIconMargin() * 2 + ChatBubbleView.getIconSize();
        final int ptr = ChatBubbleView.getMarginH();
        final int top = Math.round(insets.top * SdkCore.defaultFontSize) + field.topMargin;
        final int left = Math.round(insets.left * SdkCore.defaultFontSize) + x;
        final int rght = Math.round(insets.right * SdkCore.defaultFontSize) + ptr;
        final int btm = Math.round(insets.bottom * SdkCore.defaultFontSize);
        SuggestionChipsView chipsView = (SuggestionChipsView) field.view;
        chipsView.setChipMargins(left, top, rght, btm);
      }
    }
  }

  private void addTtsButton()
  {
    ttsButton = new TDImageButton(activity);
    ttsButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
    ttsButton.setImageResource(DrawableIds.ttsOffIcon);
    navigator.header.addView(ttsButton);
    ttsButton.setPadding(activity.dimenPixels(Dimens.headerButtonPadding), 0, 0, 0);
    final RelativeLayout.LayoutParams ttsButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    ttsButton.setLayoutParams(ttsButtonParams);
    ttsButton.setOnClickListener((v) -> toggleTts(v));
  }

  private void toggleTts(View v)
  {
    if (ttsEnabled)
      stopTts();
    else
      startTtsFlow();
  }

  /**
   * Only a Boolean true enables TTS; a missing flag or any other type counts as false.
   */
  private void autoEnableTts()
  {
    final Object atts = AppUtils.getScreenValue(getScreen(), "auto_enable_tts_on_mic");
    boolean enableTts = atts instanceof Boolean ? (boolean) atts : false;
    if (enableTts)
      startTtsFlow();
  }

  private void autoEnableTtsFromData(Screen screen)
  {
    final Object atts = AppUtils.getScreenValue(screen, "auto_enable_tts_on_mic");
    boolean enableTts = atts instanceof Boolean ? (boolean) atts : false;
    if (enableTts)
      startTtsFlow();
  }

  /**
   * The engine is created only after the voice-data check passes.
   */
  private void startTtsFlow()
  {
    checkTtsData(() -> startTts());
  }

  /**
   * Shuts down the engine and resets the status so later speakText calls stay silent.
   */
  private void stopTts()
  {
    ttsButton.setImageResource(DrawableIds.ttsOffIcon);
    if (speech != null)
      speech.shutdown();
    speech = null;
    ttsStatus = TextToSpeech.STOPPED;
    ttsEnabled = false;
  }

  /**
   * Any existing engine is shut down first. TTS counts as enabled before initialization finishes,
   * and speech waits on ttsStatus.
   */
  private void startTts()
  {
    if (speech != null)
      stopTts();
    ttsButton.setImageResource(DrawableIds.ttsOnIcon);
    speech = new TextToSpeech(activity, (status) -> onTtsInit(status));
    speech.setLanguage(Locale.US);
    ttsEnabled = true;
  }

  private void onTtsInit(int status)
  {
    // Once initialized, every collected bubble is queued for reading.
    ttsStatus = status;
    speakAllFields();
  }

  private void checkTtsData(Runnable action)
  {
    Intent checkIntent = new Intent();
    // check that TTS voice data is installed
    checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
    // Marks the activity as busy with an external screen until onTtsDataResult clears it.
    activity.launchingExternalActivity = true;
    activity.externalActionPending = true;
    activity.startActivityForResult(checkIntent, MY_TTS_DATA_CHECK_CODE);
    activity.setActivityResultListener((int requestCode, int resultCode, Intent data) -> onTtsDataResult(action, requestCode, resultCode, data));
  }

  private void onTtsDataResult(Runnable action, int requestCode, int resultCode, Intent data)
  {
    // The flags are cleared for any result, including results for other request codes.
    activity.launchingExternalActivity = false;
    activity.externalActionPending = false;
    if (requestCode == MY_TTS_DATA_CHECK_CODE)
    {
      if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
      {
        // A failed check opens the voice installer instead, and TTS is not started.
        action.run();
      }
      else
      {
        //missing data, install it
        Intent installIntent = new Intent();
        installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        activity.startActivity(installIntent);
      }
    }
  }

  private void addOptionField(String title)
  {
    // Shows the user's own text as a right-aligned white-text bubble.
    Field2 optionField = new Field2();
    optionField.type = ChatBubbleView.BUBBLE_TYPE;
    optionField.params.add("TDFieldOptionRight");
    optionField.text = title;
    optionField.textColor = "white";
    addField(contentLayout, -1, optionField);
    if (optionField.view instanceof ChatBubbleView)
    {
      focusField((ChatBubbleView) optionField.view);
    }
  }

  private void advanceToNextField()
  {
    if (getSession() != null)
    {
      // The session field's view is assumed to be a ChatBubbleView.
      View view = getSession().view;
      ((ChatBubbleView) view).animateIn(null);
    }
    scheduleScrollToBottom();
  }

  private void speakAllFields()
  {
    for (ChatBubbleView view : fieldViews)
    {
      speakText(view.getFieldTitle());
    }
  }

  private void speakText(String text)
  {
    if (ttsStatus != TextToSpeech.SUCCESS)
      return;
    // QUEUE_ADD appends to the queue, so several bubbles are read in order and none interrupts
    // another.
    speech.speak(text, TextToSpeech.QUEUE_ADD, null);
  }

  private void focusField(ChatBubbleView view)
  {
    view.refreshTimestamp();
    // Scrolling is posted so it runs after the new view has been laid out.
    activity.getMainView().post(() -> scrollToField(view));
  }

  private void scrollToField(ChatBubbleView view)
  {
    view.animateIn(null);
    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
  }

}
