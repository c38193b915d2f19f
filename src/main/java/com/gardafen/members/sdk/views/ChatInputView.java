/*
 * Builds the chat message bar: a text field, a send button that doubles as a microphone while the
 * field is blank, an optional attachment button, and a scrim overlay shown while the bar is
 * disabled. Tapping the button either submits the typed text or, after securing the record-audio
 * permission, starts speech recognition. Recognition fades the field out and a live transcript in,
 * then reverses on end or error and submits the first recognized candidate. Picked photos go
 * through a modal screen whose completion callback lands back here and submits the photo's title
 * with its id placed on the chat request. The OnSubmitListener is the single exit for text, speech
 * and photo submissions.
 */
package com.gardafen.members.sdk.views;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.PhotoFile;
import com.gardafen.members.sdk.data.Screen;

import app.chat.ChatFragment;
import app.chat.ScreenNavigator;
import androidx.core.content.res.ResourcesCompat;
import app.db.ColorIds;
import app.db.Dimens;
import app.db.DrawableIds;
import app.dimens.ResDimens;
import app.format2.InputFormatterKt;
import app.screens.ChatScreen;
import app.screens.PhotoUploadController;
import app.ui.AppUtils;
import app.ui.FilePicker;
import app.ui.PhotoModalListener;

import java.util.ArrayList;

/**
 * ChatInputView displays a {@link SendButton} and a {@link OutlinedEditText} into which the user can type.
 */
public class ChatInputView extends FrameLayout implements PhotoModalListener {

	/**
	 * OnSubmitListener lets clients of ChatInputView to be notified when
	 * the user wants to submit the value.
	 */
	public interface OnSubmitListener {
		/**
		 * Receives typed text, the first speech candidate, or a photo title.
		 */
		void onSubmit(final String value);
	}

	/**
	 * Forwards its touch events to the send button.
	 */
	private class TouchForwardView extends View {
		public TouchForwardView(Context context) {
			super(context);
		}
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Placed over a box larger than the send button, so taps near the button still reach
			// it.
			return sendButton.onTouchEvent(event);
		}
	}

	/**
	 * Stays null until addAttachmentButton runs, which is why the show and hide methods check for
	 * null.
	 */
	private ImageView attachmentButton;
	/**
	 * This listener gets notified when the user wants to submit a value.
	 */
	private OnSubmitListener submitListener;

	/**
	 * Recreated at the start of each speech session and removed again in endSpeechMode.
	 */
	private VoiceInputView voiceInputView;
	/**
	 * Scrim covering the whole bar; setEnabled shows it when disabled so taps land on it instead
	 * of the controls.
	 */
	private View overlay;
	private View separatorView;

	/**
	 * Resolved once at construction, so SdkCore.listener must already be set; it is restored into
	 * speechText after each speech session.
	 */
	private String hint = SdkCore.listener.getLocalizedString("Say your message...");
	private MainActivity activity;
	private ChatFragment chatHost;

	/**
	 * Side of the square send button in pixels; the voice view and touch forwarder sizes are
	 * derived from it.
	 */
	private int buttonSize;

	/**
	 * True from startListening until endSpeechMode; onMicClicked ignores taps while it is set.
	 */
	private boolean listening;
	private TextView speechText;
	private SpeechRecognizer speechRecognizer;

	private boolean animating;

	/**
	 * Holds the running fade between field and transcript; each new fade cancels the previous one
	 * first.
	 */
	private ValueAnimator animator;
	private int bottomMargin;
	private int verticalPadding;
	private OutlinedEditText inputField;
	private SendButton sendButton;
	/**
	 * When set, the send button is hidden and this view takes over submission.
	 */
	private View customSubmitButton;
	private int customButtonSize;
	private int iconPadding;
	/**
	 * Returned by getDefaultConfiguration for the default attachment button; null until
	 * addDefaultAttachmentButton runs.
	 */
	private FilePicker.Options pickerConfig = null;

	/**
	 * Shared, mutable layout params of the field; the attachment and custom button methods change
	 * its margins to keep the field clear of those buttons.
	 */
	private LayoutParams inputParams;
	/**
	 * Kept so addVoiceInputView can line the voice view up with the send button's right margin.
	 */
	private LayoutParams sendParams;
	/**
	 * Run after a speech result has been submitted.
	 */
	private Runnable micEnabledCallback;

	/**
	 * Removed during speech recognition and added back in endSpeechMode.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Whitespace-only text counts as empty, so "  " keeps the mic icon.
			boolean someText = !s.toString().trim().isEmpty();
			// A GONE send button means setCustomSubmitButton has run, so the custom button is
			// enabled instead of the icon being switched.
			if (customSubmitButton != null && sendButton.getVisibility() == View.GONE) { // If a view is passed to replace the mic button
				customSubmitButton.setEnabled(someText);
			} else
				sendButton.setMicMode(!someText);
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Child order matters in a FrameLayout: later children draw on top, so the touch forwarder
	 * sits above the send button and the overlay above everything.
	 */
	public ChatInputView(MainActivity activity, String inputHint, ChatFragment chatFragment) {
		super(activity);
		this.activity = activity;
		this.chatHost = chatFragment;

		separatorView = ChatScreen.createSeparatorView(activity);
		addView(separatorView);

		// The size scales with the default font size, for example a size of 2 gives a 50 px
		// button.
		buttonSize = Math.round(SdkCore.defaultFontSize * 25);
		bottomMargin = ResDimens.getPixelOffset(getContext(), Dimens.spacing);
		customButtonSize = ResDimens.getPixelOffset(getContext(), Dimens.customButtonSize);
		verticalPadding = ResDimens.getPixelOffset(getContext(), Dimens.verticalPadding);
		iconPadding = ResDimens.getPixelOffset(getContext(), Dimens.spacing);

		// Create input field
		inputField = new OutlinedEditText(activity, inputHint);
		addView(inputField);
		inputField.addTextChangedListener(textWatcher);

		int hMargin = getHorizontalMargin();
		inputParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		inputParams.gravity = Gravity.CENTER_VERTICAL;
		inputParams.leftMargin = hMargin;
		inputParams.rightMargin = hMargin;
		inputField.setLayoutParams(inputParams);

		// Create separator view
		View sep = ChatScreen.createSeparatorView(activity);
		// Second separator; only the first is kept in a field for setSeparatorBackgroundColor.
		addView(sep);

		createSpeechTextView();

		setupSendButton();

		setupSpeechRecognizer();

		// One intent is built here and reused by every recognition started from the button;
		// partial results feed the live transcript in onPartialResults.
		Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		speechIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, activity.getPackageName());
		speechIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);

		// The button's click decides between starting speech and submitting text, using its mic
		// state.
		sendButton.setOnClickListener(v -> onMicClicked(speechIntent, v));

		// Must follow setupSendButton, since the forwarder passes touches to sendButton and is
		// sized from buttonSize.
		addTouchInterceptor();

		// Added last so it is the topmost child; it also gets a maximal translationZ.
		createOverlay();
	}

	/**
	 * Fades the field from 1 to 0.2 while the transcript rises from 0 to 0.8, then hides the field
	 * when the fade ends.
	 */
	private void animateToSpeechMode() {
		if (animator != null && animator.isRunning()) {
			animator.cancel();
		}

		// The transcript must be visible before the fade starts, or its alpha changes would not
		// show.
		speechText.setVisibility(View.VISIBLE);

		addVoiceInputView();

		animator = ValueAnimator.ofFloat(1, 0.2f);
		animator.setDuration(300);
		animator.start();
		animating = true;
		animator.addUpdateListener(ChatInputView.this::updateSpeechFade);
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// With Android's ValueAnimator, cancel also delivers onAnimationEnd, so cancelling
				// this fade in endSpeechMode also runs this handler before the field is made
				// visible again.
				inputField.setVisibility(View.INVISIBLE);
				animating = false;
				animator = null;
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});
	}

	/**
	 * Reached through the activity's permission result listener set in runWithMicPermission; it
	 * clears both pending flags whatever the request code.
	 */
	private void onPermissionResult(Runnable success, Runnable failure, int requestCode, String[] permissions, int[] grantResults) {
		activity.permissionPending = false;
		activity.awaitingPermission = false;
		// Only answers carrying the same request code as the one sent in runWithMicPermission are
		// acted on.
		if (requestCode == 28469) {
			boolean granted = true;
			// Any non-granted entry fails the whole request; an empty results array leaves granted
			// true, so success runs.
			for (int i : grantResults) {
				if (i != PackageManager.PERMISSION_GRANTED) {
					granted = false;
				}
			}
			if (granted) {
				success.run();
			} else {
				failure.run();
			}
		}
	}

	/**
	 * Keeps the two alphas summing to one, so one fades in as the other fades out.
	 */
	private void updateSpeechFade(ValueAnimator valueAnimator) {
		float fraction = (float) valueAnimator.getAnimatedValue();
		inputField.setAlpha(fraction);
		speechText.setAlpha(1 - fraction);
	}

	private void startRecognition(Intent speechIntent) {
		((ChatScreen) chatHost).stopSpeech();
		// Cancels any fade still running and adds a fresh VoiceInputView next to the button.
		animateToSpeechMode();
		speechRecognizer.startListening(speechIntent);
		listening = true;
		// Detached so clearing or setting the field during recognition does not switch the
		// button's mic mode.
		inputField.removeTextChangedListener(textWatcher);
		AppUtils.hideKeyboard(activity);
	}

	private void showMicDenied() {
		activity.showError(SdkCore.listener.getLocalizedString("Error") + ": " + SdkCore.listener.getLocalizedString("Microphone permission denied"));
	}

	/**
	 * With the mic icon showing, a tap starts recognition once permission is available; otherwise
	 * it submits the text and empties the field, which turns the mic icon back on through the
	 * watcher.
	 */
	private void onMicClicked(Intent speechIntent, View view) {
		if (listening)
			return;

		if (sendButton.isMicActive()) {
			runWithMicPermission(() -> startRecognition(speechIntent), this::showMicDenied);
		} else {
			submitListener.onSubmit(inputField.getText().toString());
			inputField.setText("");
		}
	}

	/**
	 * Click handler for the custom submit button; with no listener the text stays in the field.
	 */
	private void onSubmitClicked(View view) {
		if (submitListener != null) {
			submitListener.onSubmit(inputField.getText().toString());
			inputField.setText("");
		}
	}

	/**
	 * Same mapping as updateSpeechFade, used by the 0 to 1 fade back to typing.
	 */
	private void updateInputFade(ValueAnimator valueAnimator) {
		float fraction = (float) valueAnimator.getAnimatedValue();
		inputField.setAlpha(fraction);
		speechText.setAlpha(1 - fraction);
	}

/**
 * Looks up the photo modal screen by name and does nothing if it is absent.
 */
private void sendPhoto(PhotoFile photo) {
		Screen screen = SdkCore.eventSink.findScreenByName("QuickBloxPhotoModal");
		if (screen == null)
			return;

		// The photo and this listener are stored before the deep copy below, so the controller's
		// copy carries both.
		screen.data.put("photo_data", photo);
		screen.data.put("photo_modal_action_data", this);

		PhotoUploadController controller = new PhotoUploadController();
		// The controller gets a copy, leaving the looked-up screen as a template.
		controller.screen = screen.deepCopy(null);
		controller.setPendingUuid(photo.uuid);

		ScreenNavigator screenNavigator = activity.navigator;
		// If a modal with its own navigator is already showing, the photo modal opens from it,
		// stacking on top; otherwise it opens from the activity's navigator.
		if (screenNavigator.modalScreen == null || screenNavigator.modalScreen.navigator == null) {
			screenNavigator.showModalScreen(controller, null);
			return;
		} else {
			screenNavigator.modalScreen.navigator.showModalScreen(controller, null);
			return;
		}
	}

	/**
	 * The uploaded photo, handed on by the photo modal's upload: the modal closes and the photo goes
	 * through the chat's action, its id before its description, as the message room sends one.
	 */
	@Override
	public void photoModalDidFinishWithImage(PhotoFile photo, boolean succeeded, String message) {
		// A failed upload returns early, leaving the modal open.
		if (!succeeded)
			return;
		chatHost.navigator.dismissModal();
		// Set before onSubmit so the submission made by the listener can carry the attachment id.
		chatHost.request.params.put("attachment_id", photo.uuid);
		submitListener.onSubmit(photo.title);
	}

	/**
	 * Built hidden; setEnabled toggles it.
	 */
	private void createOverlay() {
		overlay = new FrameLayout(getContext());
		LayoutParams overlayParams = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT
		);
		overlay.setLayoutParams(overlayParams);

		overlay.setBackgroundColor(ContextCompat.getColor(getContext(), ColorIds.scrim));

		// Clickable so it consumes taps meant for the disabled controls, but not focusable so it
		// never takes focus.
		overlay.setClickable(true);
		overlay.setFocusable(false);

		// Overlay will always be displayed above the rest of the screen
		overlay.setTranslationZ(Float.MAX_VALUE);
		overlay.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

		overlay.setVisibility(GONE);
		addView(overlay);
	}

	/**
	 * The view is wider than the button by waveExpandWidth on each side, centered on the button by
	 * reducing its right margin.
	 */
	private void addVoiceInputView() {
		voiceInputView = new VoiceInputView(activity, sendButton);
		// For example, font size 2 gives buttonSize 50, wave width 30, view width 110, and right
		// margin sendMargin minus 30.
		int waveExpandWidth = Math.round(SdkCore.defaultFontSize * 15);
		int top = ResDimens.getPixelOffset(getContext(),Dimens.voiceTopOffset);
		LayoutParams voiceLParams = new LayoutParams(buttonSize+2*waveExpandWidth, buttonSize);
		voiceLParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
		voiceLParams.bottomMargin = bottomMargin;
		voiceLParams.rightMargin = sendParams.rightMargin - waveExpandWidth;
		voiceLParams.topMargin = verticalPadding + top;
		voiceInputView.setLayoutParams(voiceLParams);
		addView(voiceInputView);
	}

	/**
	 * The transcript label sits on top of the field, kept clear of the button by a wide right
	 * margin, and stays invisible until speech mode.
	 */
	private void createSpeechTextView() {
		speechText = new TextView(activity);
		speechText.setTextColor(Color.BLACK);
		speechText.setText(hint);
		LayoutParams tvLParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		tvLParams.topMargin = Math.round(SdkCore.defaultFontSize * 15);
		tvLParams.leftMargin = Math.round(SdkCore.defaultFontSize * 27);
		tvLParams.rightMargin = Math.round(SdkCore.defaultFontSize * 60);
		tvLParams.bottomMargin = Math.round(SdkCore.defaultFontSize * 15);
		speechText.setLayoutParams(tvLParams);
		addView(speechText);
		speechText.setVisibility(View.INVISIBLE);
	}

	/**
	 * Callbacks arrive on the recognizer's listener; end of speech and errors both lead to
	 * endSpeechMode, so it can run twice in one session.
	 */
	private void setupSpeechRecognizer() {
		speechRecognizer = SpeechRecognizer.createSpeechRecognizer(activity);
		speechRecognizer.setRecognitionListener(new RecognitionListener() {
			@Override
			public void onReadyForSpeech(Bundle params) {

			}

			@Override
			public void onBeginningOfSpeech() {

			}

			@Override
			public void onRmsChanged(float rmsdB) {
				// The button icon scales with the input loudness.
				sendButton.setMicScale(rmsdB);
			}

			@Override
			public void onBufferReceived(byte[] buffer) {

			}

			@Override
			public void onEndOfSpeech() {
				endSpeechMode();
			}

			@Override
			public void onError(int error) {
				endSpeechMode();
			}

			@Override
			public void onResults(Bundle results) {
				// Only the first, most likely candidate is submitted.
				ArrayList<String> data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

				if (data != null && data.size() > 0) {
					String utterance = data.get(0);
					submitListener.onSubmit(utterance);
					micEnabledCallback.run();
				}
				// The field is cleared even when no candidates came back.
				inputField.setText("");
			}

			@Override
			public void onPartialResults(Bundle partialResults) {
				// Replaces the transcript with the newest partial guess as the user speaks.
				ArrayList<String> data = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

				if (data != null && data.size() > 0) {
					speechText.setText(data.get(0));
				}
			}

			@Override
			public void onEvent(int eventType, Bundle params) {
			}
		});
	}

	/**
	 * The button starts in mic mode because the field starts empty.
	 */
	private void setupSendButton() {
		sendButton = new SendButton(activity, chatHost);
		sendButton.setContentDescription(InputFormatterKt.localize("Send"));

		int rm = ResDimens.getPixelOffset(getContext(),Dimens.sendMargin);

		// Square button anchored to the end, with sendMargin on the right and verticalPadding
		// above and below.
		sendParams = new LayoutParams(buttonSize, buttonSize);
		sendParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
		sendParams.setMargins(0, verticalPadding, rm, verticalPadding);
		sendButton.setPadding(
				iconPadding, iconPadding, iconPadding, iconPadding
		);
		sendButton.setLayoutParams(sendParams);
		sendButton.setMicMode(true);
		addView(sendButton);
	}

	/**
	 * The forwarder extends bottomMargin beyond the button on every side, for example a 50 px
	 * button with 8 px margin gives a 66 px square.
	 */
	private void addTouchInterceptor() {
		View forwarder = new TouchForwardView(activity);
		LayoutParams layoutParams = new LayoutParams(this.buttonSize + 2 * bottomMargin, this.buttonSize + 2 * bottomMargin);
		layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
		forwarder.setLayoutParams(layoutParams);
		addView(forwarder);
	}

	 /**
	  * Reverses speech mode: the listening flag is cleared, the watcher is reattached, the voice
	  * view is removed, and the field fades back from 0 to 1.
	  */
	 private void endSpeechMode() {
		// Cancelling the speech fade runs its end handler, which hides the field; making the field
		// visible below therefore has to come after this cancel.
		if (animator != null && animator.isRunning()) {
			animator.cancel();
		}
		listening = false;
		voiceInputView.stopAnimation();
		inputField.addTextChangedListener(textWatcher);

		animator = ValueAnimator.ofFloat(0, 1);
		inputField.setVisibility(View.VISIBLE);
		sendButton.resetIconMatrix();
		sendButton.setShadeAlpha(0);
		// Guarded because endSpeechMode can run twice per session, after onEndOfSpeech and after
		// onError.
		if (indexOfChild(voiceInputView) != -1)
			removeView(voiceInputView);
		animator.setDuration(300);
		animator.start();
		animating = true;
		animator.addUpdateListener(ChatInputView.this::updateInputFade);
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				animating = false;
				animator = null;
				// The transcript is hidden and reset to the hint only once the fade completes.
				speechText.setVisibility(View.INVISIBLE);
				speechText.setText(hint);
				requestFocus();
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});
	}

	/**
	 * If a request is already pending, nothing is done and the tap is dropped; otherwise the
	 * result arrives later through onPermissionResult.
	 */
	private void runWithMicPermission(Runnable success, Runnable failure) {
		if (hasMicPermission()) {
			success.run();
		} else {
			if (!activity.isPermissionRequestPending()) {
				activity.permissionPending = true;
				activity.awaitingPermission = true;
				activity.setPermissionResultListener((requestCode, permissions, grantResults) ->
						onPermissionResult(success, failure, requestCode, permissions, grantResults)
				);
				// The request code here must equal the one checked in onPermissionResult.
				activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 28469);
			}
		}
	}

	/**
	 * Without the button the field's left margin returns to the default horizontal margin.
	 */
	public void hideAttachmentButton() {
		if (attachmentButton != null && attachmentButton.getVisibility() != View.GONE) {
			attachmentButton.setVisibility(View.GONE);
			inputParams.leftMargin = getHorizontalMargin();
			inputField.setLayoutParams(inputParams);
		}
	}

	public void showAttachmentButton() {
		if (attachmentButton != null && attachmentButton.getVisibility() != View.VISIBLE) {
			attachmentButton.setVisibility(View.VISIBLE);
			LayoutParams attachParams = (LayoutParams) attachmentButton.getLayoutParams();
			// The field starts right after the button's full width, for example a 96 px button
			// with zero margins gives a 96 px left margin.
			inputParams.leftMargin = attachParams.leftMargin + attachParams.width + attachParams.rightMargin;
			inputField.setLayoutParams(inputParams);
		}
	}

	/**
	 * Sets what View to show when the user wants to submit (send) the value.
	 *
	 * @param customView The view to use instead of the default
	 */
	public void setCustomSubmitButton(View customView) {
		// Hiding the send button also switches the text watcher to enabling this custom view.
		sendButton.setVisibility(View.GONE);

		this.customSubmitButton = customView;
		customSubmitButton.setContentDescription(InputFormatterKt.localize("Send message"));
		customSubmitButton.setBackgroundResource(DrawableIds.roundButtonBackground);
		LayoutParams csParams = new LayoutParams(customButtonSize, customButtonSize);
		csParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
		csParams.setMargins(0, verticalPadding, 0, verticalPadding);
		customSubmitButton.setPadding(
				iconPadding, iconPadding, iconPadding, iconPadding
		);
		customSubmitButton.setLayoutParams(csParams);

		// Uses onSubmitClicked, which checks for a listener, unlike the send button path.
		customSubmitButton.setOnClickListener(this::onSubmitClicked);

		// With zero side margins this equals customButtonSize, reserving the button's width at the
		// field's right end.
		inputParams.rightMargin = csParams.leftMargin + csParams.width + csParams.rightMargin;

		addView(customSubmitButton);
	}

	/**
	 * Enables/disables the View.
	 *
	 * @param enabled enabled/disabled
	 */
	@Override
	public void setEnabled(boolean enabled) {
		// Children of the chat package's SendButton type are enabled only when the field has text;
		// every other child follows the flag.
		super.setEnabled(enabled);
		for (int i = 0; i < getChildCount(); i++) {
			View v = this.getChildAt(i);
			if (v instanceof com.gardafen.members.sdk.views.chat.SendButton) {
				v.setEnabled(enabled && !TextUtils.isEmpty(inputField.getText()));
			} else
				v.setEnabled(enabled);
		}

		// Disabling shows the scrim and blocks descendant focus; enabling reverses both.
		if (enabled) {
			overlay.setVisibility(View.GONE);
			setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		} else {
			overlay.setVisibility(View.VISIBLE);
			setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		}
	}

	/**
	 * Picked files are routed to sendPhoto, with no failure listener, and options come from
	 * pickerConfig.
	 */
	public void addDefaultAttachmentButton() {
		pickerConfig = new FilePicker.Options(true, true, true, null);
		addAttachmentButton(f -> sendPhoto(f), null, ResourcesCompat.getDrawable(getResources(), DrawableIds.attachmentIcon, null), this::getDefaultConfiguration);
	}

	/**
	 * Adds a button to show a file picker for selecting a file.
	 * Opens a FilePicker dialog with the correct options.
	 *
	 * @param onSuccessListener The listener for successful file picking
	 * @param onFailureListener The listener for file picking failures
	 * @param icon Icon of the button
	 * @param optionsProvider Function called before opening the picker dialog to get the picker options.
	 *                        Use this to build the options based on the current state of the data.
	 */
	public void addAttachmentButton(FilePicker.ResultListener onSuccessListener, FilePicker.FailureListener onFailureListener, Drawable icon,
			FilePicker.OptionsProvider optionsProvider) {
		// The picker is built once per button and captured by its click handler.
		FilePicker picker = new FilePicker(activity, onSuccessListener, onFailureListener);
		attachmentButton = new ImageView(getContext());
		attachmentButton.setImageDrawable(icon);
		attachmentButton.setContentDescription(InputFormatterKt.localize("Attachment"));
		attachmentButton.setBackgroundResource(DrawableIds.roundButtonBackground);
		LayoutParams attachParams = new LayoutParams(customButtonSize, customButtonSize);
		attachParams.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
		attachParams.setMargins(0, verticalPadding, 0, verticalPadding);
		attachmentButton.setPadding(
				iconPadding, iconPadding, iconPadding, iconPadding
		);

		attachmentButton.setLayoutParams(attachParams);
		addView(attachmentButton);
		attachmentButton.setOnClickListener(view -> onAttachmentClicked(picker, optionsProvider, view));
		// Starting GONE lets showAttachmentButton pass its visibility check and move the field's
		// left margin.
		attachmentButton.setVisibility(GONE);
		showAttachmentButton();
	}

	/**
	 * Clears the typed in text and disables the button and text view.
	 *
	 */
	public void clearAndDisable() {
		// Each control is disabled on its own, so unlike setEnabled(false) the overlay stays
		// hidden.
		if (customSubmitButton != null)
			customSubmitButton.setEnabled(false);
		speechText.setEnabled(false);
		if (attachmentButton != null)
			attachmentButton.setEnabled(false);
		inputField.setEnabled(false);
		sendButton.setEnabled(false);
		// Clearing the text goes through the watcher if attached, turning the mic icon back on.
		inputField.setText("");
		setEditTextBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * Sets the text the user sees in the field and disables the field.
	 *
	 * @param text the text to show
	 */
	public void setDraftText(String text) {
		// The text is set first; setEnabled(false) then shows the overlay and blocks focus.
		inputField.setText(text);
		setEnabled(false);
	}

	/**
	 * Each click fetches fresh options from the provider and hands them to the picker.
	 */
	private static void onAttachmentClicked(FilePicker picker, FilePicker.OptionsProvider optionsProvider, View view) {
		picker.setOptions(optionsProvider.getOptions());
	}

	private FilePicker.Options getDefaultConfiguration() {
		return pickerConfig;
	}

	private int getHorizontalMargin() {
		return Math.round(SdkCore.defaultFontSize * 14);
	}

	public ImageView getAttachmentButton() {
		return this.attachmentButton;
	}

	/**
	 * Reads the chatBottomMargin resource, not the bottomMargin field used for layout.
	 */
	public int getBottomMargin() {
		return getResources().getDimensionPixelSize(Dimens.chatBottomMargin);
	}

	public View getMessagingSendButton() {
		return this.customSubmitButton;
	}

	public void setEditTextBackgroundColor(int colorId) {
		inputField.setBackgroundFillColor(colorId);
	}

	public void setEditTextHintColor(int colorId) {
		inputField.setHintTextColor(colorId);
	}

	public void setEditTextStrokeColor(int colorId) {
		inputField.setStrokePaintColor(colorId);
	}

	public void setEditTextStrokeFocusedColor(int colorId) {
		inputField.setStrokePaintFocusedColor(colorId);
	}

	public void setEditTextTextColor(int colorId) {
		inputField.setTextColor(colorId);
	}

	public void setHint(String hint) {
		inputField.setHint(hint);
	}

	/**
	 * The listener is run after each submitted speech result.
	 */
	public void setOnMicEnabledListener(Runnable listener) {
		this.micEnabledCallback = listener;
	}

	public void setOnSubmitListener(OnSubmitListener submitListener) {
		this.submitListener = submitListener;
	}

	public void setSeparatorBackgroundColor(int colorResId) {
		separatorView.setBackgroundColor(colorResId);
	}
	/**
	 * Checked before every recognition attempt in runWithMicPermission.
	 */
	@SuppressLint("NewApi")
	public boolean hasMicPermission() {
		return activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
	}

}
