/*
 * The sign-in screen. onScreenSet edits the server-defined fields before the base screen builds
 * views, then wires up the built views: it fills in a remembered username, shows or hides the
 * biometric field, picks out the views it resizes, and hooks the logo touch, the remember checkbox
 * and the username watcher. buildRequest adds the newest stored two-factor token. onResponse
 * records a completed sign-in, lifts the biometric lock and saves the username when remember is
 * ticked. onViewSizeChanged gives the tracked views one width scaled from the default font size.
 */
package login;

import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.HttpCredentials;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.CheckboxGroupFieldView;
import com.gardafen.members.sdk.views.CtaButton;
import com.gardafen.members.sdk.views.FormFieldView;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

import app.chat.BaseScreen;
import app.db.BoolIds;
import app.events.AppEvent;
import app.events.EventSource;
import app.network.ApiClient;
import app.network.ResponseError;
import app.network.ServerRequest;
import app.network.ServerResponse;
import app.screens.CachedScreen;
import app.ui.AppUtils;
import app.ui.DeepLinkHandler;
import app.ui.ViewCallbacks;

import java.util.HashMap;
import java.util.List;

/**
 * Extends ActivationScreen, so the toggle and scan events it handles still work on this screen.
 */
public final class LoginScreen extends ActivationScreen {

    // region Lifecycle

    @Override
    public void onResponse(ServerResponse response) {
        super.onResponse(response);
        // Only a non-null user from getSettings counts as a finished sign-in. When it is null,
        // none of the steps below run.
        User user = SdkCore.eventSink.getSettings();
        if (user != null) {
            SdkCore.putBooleanPref("pref_did_log_in", true);

            // A resource flag decides whether the host listener is told about the sign-in.
            if (MainActivity.instance.getResources().getBoolean(BoolIds.notifyOnLogin))
                SdkCore.listener.onLoggedIn();

            // A link that opened the app waits for the sign-in.
            DeepLinkHandler.handleDeepLink(activity.deepLinkController, null);

            CachedScreen.cachedData = null;

            // A sign-in on the biometric lock lifts it, as the finger does.
            if (activity.authOverlay.isVisible())
                activity.authOverlay.fadeOut();

            // Saving happens only when the checkbox view exists and is ticked. The username goes
            // into screen.data under usernameKey, the whole map is serialized into dbData, and
            // save persists it. onScreenSet reads it back on the next visit.
            boolean saveUser = this.rememberCheckbox != null && this.rememberCheckbox.getCheckbox().isChecked();
            if (saveUser) {
                this.screen.data.put(usernameKey, user.getUsername());
                this.screen.dbData = SdkCore.eventSink.toBytes(this.screen.data);
                this.screen.save();
            }
        }
    }

    @Override
    public void onBiometricResult(boolean success, int code) {
        // A dismissed or failed prompt with biometrics enabled offers to try again (the biometric
        // alert) in place of the base handling.
        if (!success && isBiometricLoginEnabled()) {
            activity.biometricAlert.show();
        } else {
            super.onBiometricResult(success, code);
        }
    }

    @Override
    public void refreshViews() {
        // Only re-applies software layers to the two buttons; no other view is rebuilt here.
        setSoftwareLayers();
    }

    @Override
    public void onError(ResponseError err) {
        super.onError(err);
        // Besides the base handling, the error text is reported to the host listener wrapped in an
        // Exception.
        SdkCore.listener.onException(new Exception("Login Error: " + err.toString()));
    }

    @Override
    public void onScreenSet(Screen screen) {
        this.screen = screen;
        currentScreen = this;

        // This runs before super.onScreenSet, so the base screen builds its views from the altered
        // fields. A remembered username becomes the text of the username or email field, and that
        // field also gets the password option, which masks it.
        if (screen.data.containsKey(usernameKey)) {
            for (Field2 field : this.screen.fields) {
                if (field.name.equals("username") || field.name.equals("email")) {
                    field.text = (String) this.screen.data.get(usernameKey);
                    field.params.add("TDFieldOptionPassword");
                }
            }
        }

        // A field whose action is showBiometricPrompt is shown only when isBiometricAvailable is
        // true, and its name is kept so its view can be found after the build. Example: biometric
        // login enabled but activity.biometrics unavailable adds TDFieldOptionIgnore and leaves
        // biometricFieldName unset.
        for (Field2 field : this.screen.fields) {
            Action action = field.action;
            if (action != null && action.type.equals("showBiometricPrompt")) {
                if (isBiometricAvailable()) {
                    biometricFieldName = field.name;
                    field.params.remove("TDFieldOptionIgnore");
                } else {
                    field.params.add("TDFieldOptionIgnore");
                }
            }
        }

        // The base call builds the views and fills fieldViews, keyed by field name. The lookups
        // below depend on that.
        super.onScreenSet(screen);
        biometricView = fieldViews.get(biometricFieldName);

        View usernameVw = fieldViews.get("username");
        View emailVw = fieldViews.get("email");
        // Prefers the username view and falls back to the email view, the same two names filled in
        // above.
        if (usernameVw instanceof FormFieldView) {
            this.usernameField = (FormFieldView) usernameVw;
        } else if (emailVw instanceof FormFieldView) {
            this.usernameField = (FormFieldView) emailVw;
        }
        View password = fieldViews.get("password");
        if (password != null && password instanceof FormFieldView)
            this.passwordField = (FormFieldView) password;
        View nextButton = fieldViews.get("nextButton");
        // Software layers are applied as soon as either button is found. refreshViews and onEvent
        // apply them again later.
        if (nextButton instanceof CtaButton) {
            this.nextButton = (CtaButton) nextButton;
            setSoftwareLayers();
        }
        View partnerView = fieldViews.get("loginWithLivongo");
        if (partnerView instanceof CtaButton) {
            this.partnerButton = (CtaButton) partnerView;
            setSoftwareLayers();
        }
        View legalMessage = fieldViews.get("livongoLegalMessage");
        if (legalMessage instanceof FormTextLabelTextView) {
            this.legalMessage = (FormTextLabelTextView) legalMessage;
        }
        // The sign-up button is tracked, and so resized, only when loadPixelSize is true.
        // onViewSizeChanged makes the same check.
        if (SdkCore.loadPixelSize()) {
            View signUpButton = fieldViews.get("signUpButton");
            if (signUpButton instanceof CallToActionButton) {
                this.signUpButton = (CallToActionButton) signUpButton;
            }
        }

        View logoView = fieldViews.get("gardafenLogo");
        if (logoView != null && logoView instanceof ImageView) {
            this.logoView = (ImageView) logoView;

            String packageName = this.context.getPackageName();
            // The developer touch is hooked only when the disable flag is off and the package name
            // does not end in .inhouse.wcag.
            boolean isAutomation = packageName.endsWith(".inhouse.wcag");
            if (!this.context.getResources().getBoolean(BoolIds.disableDeveloperTouch) && !isAutomation) {
                this.logoView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        onLogoTouch(motionEvent);
                        // Every touch is consumed, including ACTION_DOWN, so the later ACTION_UP
                        // still reaches onLogoTouch.
                        return true;
                    }
                });
            }
        }


        View rememberUser = fieldViews.get("remember_user");
        if (rememberUser != null && rememberUser instanceof CheckboxGroupFieldView) {
            this.rememberCheckbox = (CheckboxGroupFieldView) rememberUser;
            this.rememberCheckbox.getCheckbox().setCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Unticking forgets the remembered username: it removes the key, clears dbData
                    // and saves the screen. Ticking saves nothing until a sign-in succeeds.
                    if (!b) {
                        if (screen.data.containsKey(usernameKey)) {
                            screen.data.remove(usernameKey);
                            screen.dbData = null;
                            screen.save();
                        }
                    }
                }
            });
        }

        // Runs after the views exist. It does nothing unless the username field already holds
        // text, such as the remembered username set above.
        attachUsernameWatcher();

        // Shows the box ticked when a username is remembered. The listener above ignores ticks, so
        // nothing is saved here.
        if (this.screen.data.containsKey(usernameKey)) {
            this.rememberCheckbox.getCheckbox().setChecked(true);
        }

        applyAccessibilityLabels();
    }

    @Override
    public ServerRequest buildRequest() {
        // Starts from the base request. Unless two-factor is skipped, it adds the token of the
        // last HttpCredentials row the query returns. Example: with three rows, index 2 is read,
        // and its token is sent only if it is non-null and non-empty.
        ServerRequest serverRequest = super.buildRequest();

        if (!AppUtils.isTwoFactorSkipped()) {
            List<HttpCredentials> creds = new com.activeandroid.query.Select().from(HttpCredentials.class).execute();
            if (creds != null && creds.size() > 0 && creds.get(creds.size() - 1) != null) {
                HttpCredentials lastLogin = creds.get(creds.size() - 1);
                if (lastLogin != null && lastLogin.twoFactorToken != null && !lastLogin.twoFactorToken.isEmpty()) {
                    serverRequest.params.put("two_factor_token", lastLogin.twoFactorToken);
                }
            }
        }

        return serverRequest;
    }
    // endregion

    // region Public Interface

    @Override
    public void onEvent(AppEvent event, HashMap<EventSource, Object> parts) {
        setSoftwareLayers();
        applyFonts();
        setHeaderText();
    }

    @Override
    public void onViewSizeChanged(int viewWidth, int viewHeight) {
        // Resizes only when this screen is the one the activity currently shows.
        if (!this.screen.name.equals(activity.getCurrentScreenName())) return;

        // The width scales with the default font size. For example, 1.5 gives round(450.0) = 450
        // pixels for every tracked view.
        int width = Math.round(SdkCore.defaultFontSize * 300);
        setFieldWidth(this.usernameField, width);
        setFieldWidth(this.passwordField, width);
        setFieldWidth(this.rememberCheckbox, width);
        setFieldWidth(this.nextButton, width);
        setFieldWidth(this.partnerButton, width);
        setFieldWidth(this.biometricView, width);
        setFieldWidth(this.legalMessage, width);
        if (SdkCore.loadPixelSize()) {
            setFieldWidth(this.signUpButton, width);
        }
        refreshLayout();
    }

    // endregion

    // region Utilities
    private void setFieldWidth(View field, int width) {
        // Views this screen did not find are null and are skipped. The cast requires the view to
        // sit in a LinearLayout.
        if (field == null) return;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) field.getLayoutParams();
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.width = width;
        field.setLayoutParams(params);
    }

    private void applyAccessibilityLabels() {
        // Debug mode only. It calls the three ViewCallbacks hooks with indices 0, 1 and 2, then
        // takes the content layout's first child as the header that setHeaderText fills.
        if (SdkCore.debugMode) {
            ViewCallbacks.onChangeFinished(this, 0);
            ViewCallbacks.onChangeCancelled(this, 1);
            ViewCallbacks.onChangeStarted(this, 2);
            headerText = (TDTextView) this.contentLayout.getChildAt(0);
        }
    }

    private void setSoftwareLayers() {
        // Both buttons render with software layers. This is applied again on refreshViews and
        // onEvent.
        if (nextButton != null) nextButton.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        if (partnerButton != null) partnerButton.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    private void setHeaderText() {
        // Shows the API base URL only in debug mode, and only after applyAccessibilityLabels has
        // found the header view.
        if (SdkCore.debugMode && headerText != null)
            headerText.setText(ApiClient.baseUrl);
    }

    private void attachUsernameWatcher() {
        final FormFieldView field = this.usernameField;
        // Only a field that already holds text gets the watcher, which in practice means a
        // prefilled, masked username.
        if (field == null || field.getFieldValue().isEmpty()) return;

        final EditText editText = field.getEditText();
        if (editText == null || editText.getText().length() <= 0) return;

        // the first edit replaces the remembered (masked) username
        editText.addTextChangedListener(new TextWatcher() {
            // The text before each change, compared against the new text to tell typing from
            // deleting.
            String previousText = "";
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                previousText = charSequence.toString();
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // More than one character means the remembered username was still there. A longer
                // text keeps only the last typed character: "alice" plus "x" gives "alicex", and
                // substring(5) leaves "x". A shorter text clears the field, and an equal-length
                // change is kept.
                if (charSequence.length() > 1) {
                    // Removed before setText, so the replacement text does not re-enter this
                    // watcher; the watcher therefore acts on the first change only.
                    editText.removeTextChangedListener(this);
                    if (charSequence.length() > previousText.length()) {
                        editText.setText(charSequence.toString().substring(charSequence.length() - 1));
                    } else if (charSequence.length() != previousText.length()) {
                        editText.setText("");
                    }
                    // Resets the input type to plain text, which drops the masking. No suggestions
                    // are offered when the field has TDFieldOptionAutoCorrectNone.
                    editText.setInputType(InputType.TYPE_CLASS_TEXT);
                    if (field.getField().params.contains("TDFieldOptionAutoCorrectNone"))
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    else
                        editText.setInputType(InputType.TYPE_CLASS_TEXT);
                    try {
                        // Moves the cursor to the end of the replaced text.
                        Selection.setSelection(editText.getText(), editText.length());
                    } catch (IndexOutOfBoundsException e) {
                    }
                } else {
                    // With zero or one character left there is nothing to replace, so only the
                    // watcher is removed and the input type restored.
                    editText.removeTextChangedListener(this);
                    if (field.getField().params.contains("TDFieldOptionAutoCorrectNone"))
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    else
                        editText.setInputType(InputType.TYPE_CLASS_TEXT);
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * The developer touch on the logo: a touch held for at least the long-press timeout opens the
     * server selection screen ("SwitchServer") as a modal.
     */
    private void onLogoTouch(MotionEvent event) {
        // The duration is checked on ACTION_UP from the gesture's own down time, so no timer is
        // needed.
        if (event.getActionMasked() == MotionEvent.ACTION_UP
                && event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout()) {
            BaseScreen switchServer = Screen.loadScreenByName(activity, "SwitchServer");
            if (switchServer != null) {
                activity.navigator.showModalScreen(switchServer, null);
            }
        }
    }

    private boolean isBiometricAvailable() {
        // Both isBiometricLoginEnabled and the activity's biometrics must report true.
        return isBiometricLoginEnabled() && activity.biometrics.isAvailable();
    }

    // endregion

    // region Private Fields

    private LoginScreen currentScreen;
    private FormFieldView usernameField;
    private FormFieldView passwordField;
    private CheckboxGroupFieldView rememberCheckbox;
    private CtaButton nextButton;
    private CtaButton partnerButton;
    private FormTextLabelTextView legalMessage;
    private ImageView logoView;
    private CallToActionButton signUpButton;
    /**
     * The view of the biometric field, looked up by biometricFieldName after the base build.
     */
    private View biometricView;
    private TDTextView headerText;
    /**
     * Set in onScreenSet only when the biometric field is shown.
     */
    private String biometricFieldName;
    /**
     * The key in screen.data under which the remembered username is stored and saved.
     */
    private final String usernameKey = "login_username";

    // endregion

}
