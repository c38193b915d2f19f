/*
 * Runs a login page inside a zero-size WebView, fills in the supplied credentials by script,
 * follows redirects and reads access and refresh tokens from the final URL fragment. After each
 * finished page, JavaScript reads the text of a configured error element, and handleUrlChange then
 * decides to fail, stop, switch to the password-change path, submit the login form again or
 * extract tokens. A 20-second timeout on the shared Handler restarts with every finished page and
 * is cancelled on success, on the password-change path and in fallback. Results go to the
 * callback's onResult, and fallback also removes the view from its parent.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.http.SslError;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OAuthWebView extends WebView {
    private ViewGroup parentView;
    private OAuthCallback callback;
    private MainActivity activity;
    private String username, password;
    private boolean showErrors = true;
    private Handler handler;
    private String usernameFieldId, passwordFieldId, loginButtonId, errorElementId,
        changePasswordFieldId, changePasswordConfirmId, changePasswordSubmitId, changePasswordErrorClass;
    private String changePasswordUrlMatch;
    /**
     * -1 means max_redirects was not supplied, and the constructor then refuses to start.
     */
    private int maxRedirects = -1;
    private JSONArray stopConditions;
    private JSONArray conditions;
    /**
     * Incremented once per finished page and compared against maxRedirects in handleUrlChange.
     */
    private int redirectCount;
    /**
     * Set when a page URL matches the password-change pattern; this class never resets it.
     */
    public boolean passwordChangeRequested;

    /**
     * Fires when no page has finished within 20 seconds of the last restart.
     */
    private Runnable timeoutRunnable = () -> { onLoadTimeout(); };

    /**
     * Clears the process-wide cookie store so no earlier session carries into this login; the
     * context argument is not used.
     */
    private void clearCookies(Context context)
    {
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    // loads the url, watches for errors and dispatches callback when a url change is detected
    public OAuthWebView(MainActivity parent, String url,
                        JSONObject data, ViewGroup parentView, boolean showErrors, OAuthCallback callback)
    {
        super(parent);

        this.parentView = parentView;
        this.callback = callback;
        this.activity = parent;
        this.showErrors = showErrors;
        handler = new Handler();

        // A 0 by 0 size keeps the page out of sight while it still loads and runs scripts.
        setLayoutParams(new ViewGroup.LayoutParams(0,0));
        username = data.optString("username");
        password = data.optString("password");
        usernameFieldId = data.optString("form_element_username");
        passwordFieldId = data.optString("form_element_password");
        loginButtonId = data.optString("form_element_login_button");
        errorElementId = data.optString("form_element_error");
        changePasswordUrlMatch = data.optString("oauth_change_password_url_match");
        changePasswordFieldId = data.optString("form_element_change_password");
        changePasswordConfirmId = data.optString("form_element_change_password_confirm");
        changePasswordSubmitId = data.optString("form_element_change_password_submit");
        changePasswordErrorClass = data.optString("form_element_change_password_error_class");
        maxRedirects = data.optInt("max_redirects", -1);
        stopConditions = data.optJSONArray("stop_conditions");
        conditions = data.optJSONArray("conditions");

        // safeguards
        if (username.isEmpty() || password.isEmpty()
            || usernameFieldId.isEmpty() || passwordFieldId.isEmpty()
            || loginButtonId.isEmpty() || conditions == null || conditions.length() == 0
            || stopConditions == null || maxRedirects == -1)
        {
            // Returning here leaves nothing loaded, and the callback has already received the
            // fallback result.
            fallback("error processing oauth params", true);
            return;
        }

        setWebChromeClient(new WebChromeClient());
        clearSslPreferences();
        clearCache(true);
        clearFormData();
        // JavaScript is needed both to read the error element and to fill in the form.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setAppCacheEnabled(false);
        getSettings().setLoadsImagesAutomatically(false);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        clearCookies(activity);

        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false keeps every redirect inside this WebView, so each hop reaches
                // onPageFinished.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Any resource error, including one for a subresource, ends the attempt.
                fallback("web resource error", true);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default super behaviour cancels the load, and the attempt then ends in
                // fallback.
                super.onReceivedSslError(view, handler, error);
                fallback("ssl error", true);
            }

            @Override
            public void onPageFinished(WebView web, String url) {
                super.onPageFinished(web, url);
                if (url == null)
                    return;
                restartTimeout();
                DebugLog.info(this, "oauth redirect, url: " + url);
                // evaluateJavascript delivers its result later, so handleUrlChange sees
                // redirectCount already incremented. With max_redirects 3, the third finished page
                // reaches the limit check with a count of 3 and falls back.
                evaluateJavascript(
                    "document.getElementById('" + errorElementId + "').textContent;",
                    (s) -> handleUrl(url, s));
                redirectCount++;
            }

            private void handleUrl(String url, String s)
            {
                handleUrlChange(s, url);
            }
        });

        parentView.addView(this);
        loadUrl(url);
        // The timeout starts with the first load; onPageFinished restarts it for each later page.
        restartTimeout();
    }

    /**
     * True only when the URL contains every entry as a substring; an empty array gives true.
     */
    private boolean allConditionsMet(String url, JSONArray conditions)
    {
        for (int i = 0; i < conditions.length(); i++)
        {
            String condition = conditions.optString(i);
            if (!url.contains(condition))
                return false;
        }
        return true;
    }

    /**
     * True when any entry occurs in the URL. An empty array never matches, but an empty-string
     * entry matches every URL.
     */
    private boolean containsAny(String url, JSONArray conditions)
    {
        for (int i = 0; i < conditions.length(); i++)
        {
            String condition = conditions.optString(i);
            if (url.contains(condition))
                return true;
        }
        return false;
    }


    /**
     * Fills the new password into both fields, fires a keyup on the confirm field and clicks
     * submit only after that script has run. The callback passed here replaces the earlier one for
     * every later result.
     */
    @SuppressLint("NewApi")
    public void submitPasswordChange(String pwd, OAuthCallback callback)
    {
        this.callback = callback;
        // JSONObject.quote turns the password into an escaped JavaScript string literal, so quotes
        // inside it do not end the string.
        evaluateJavascript("document.getElementById('" + changePasswordFieldId + "').value=" + JSONObject.quote(pwd) + ";"
                +"document.getElementById('" + changePasswordConfirmId + "').value=" + JSONObject.quote(pwd) + ";"
                +"document.getElementById('" + changePasswordConfirmId + "').dispatchEvent(new KeyboardEvent('keyup',{'key':'Enter'}));",

            (s) -> clickSubmit(s));
        // Offsets the increment from the page that follows the submission, so that page leaves
        // redirectCount where it was.
        redirectCount--;
    }

    private void clickSubmit(String s)
    {
        loadUrl(
            "javascript:var Submit = document.getElementById('" + changePasswordSubmitId + "').click();");
    }

    private void onLoadTimeout()
    {
        stopLoading();
        fallback("webview loading timeout", true);
    }

    /**
     * An empty result, "null" or "\"\"" reports onResult(false, true). Any other text is reported
     * as an exception and shown without its JSON quotes, and the result is onResult(false, false).
     */
    private void onPasswordChangeError(String error)
    {
        DebugLog.info(this, changePasswordErrorClass + " element value: " + error);
        if (error == null || error.isEmpty() || error.equals("null") || error.equals("\"\""))
        {
            callback.onResult(false, true);
            return;
        }

        SdkCore.listener.onException(new Exception("OAuthFailed: " + error));
        if (showErrors)
        {
            activity.showErrorMessage(error.replace("\"", ""));
        }

        if (callback != null)
            callback.onResult(false, false);
    }

    // clean up and hand control back to the callback
    private void fallback(String reason, boolean showError)
    {
        DebugLog.error(this, "oauthFallback, reason: " + reason);

        if (SdkCore.listener != null)
            SdkCore.listener.trackEvent("Oauth login fallback", reason, "");

        // Cancels the pending timeout and anything else queued on this Handler.
        handler.removeCallbacksAndMessages(null);

        // Removes the first OAuthWebView found among the parent's children and stops there.
        for (int i = 0; i < parentView.getChildCount(); i++)
        {
            View child = parentView.getChildAt(i);
            if (child instanceof OAuthWebView)
            {
                parentView.removeViewAt(i);
                break;
            }
        }

        if (callback != null)
            callback.onResult(showError, false);
    }

    private void handleUrlChange(String errorValue, String url)
    {
        // Any text in the error element counts as a failed login; "null" (no element) and an
        // empty text ("\"\"") do not.
        if (errorValue != null && !errorValue.equals("null") && !errorValue.equals("\"\""))
        {
            if (showErrors)
            {
                String errorMsg = SdkCore.listener.getLocalizedString("Incorrect Username or Password");
                activity.showErrorMessage(errorMsg);
            }
            fallback(errorValue, false); // we show our own error
            return;
        }

        // Checked before the stop, password-change and token steps, so reaching the limit ends the
        // flow even on a page that would otherwise succeed.
        if (redirectCount >= maxRedirects)
        {
            fallback("oauth max redirects count reached", true);
            return;
        }

        if (containsAny(url, stopConditions))
        {
            fallback("oauth stop condition detected", true);
            return;
        }

        // An empty pattern turns this branch off; the constructor's checks do not require it.
        if (!changePasswordUrlMatch.isEmpty() && url.contains(changePasswordUrlMatch))
        {
            passwordChangeRequested = true;
            // The timeout is cancelled because the flow now waits for submitPasswordChange, which
            // has no time limit here.
            handler.removeCallbacksAndMessages(null);
            evaluateJavascript(
                "document.getElementsByClassName('" + changePasswordErrorClass + "')[0].textContent;",
                (s) -> onPasswordChangeError(s));
            return;
        }

        // Until the URL contains every condition, each finished page is treated as the login form:
        // the credentials, escaped by JSONObject.quote, are filled in and the button is clicked.
        if (!allConditionsMet(url, conditions))
        {
            loadUrl(
                "javascript:var eUsername = document.getElementById('" + usernameFieldId + "').value=" + JSONObject.quote(username) + ";"
                    +" var ePassword = document.getElementById('" + passwordFieldId + "').value=" + JSONObject.quote(password) + ";"
                    +" var eLoginButton = document.getElementById('" + loginButtonId + "').click();");
            return;
        }

        handler.removeCallbacksAndMessages(null);
        String refreshToken, accessToken;

        try
        {
            accessToken = refreshToken = "";
            // Tokens come from the fragment. For example, #access_token=abc&refresh_token=def
            // yields abc and def. A URL with no fragment makes the split throw, and the catch
            // block falls back.
            URI uri = new URI(url);
            String query = uri.getFragment();
            String[] pairs = query.split("&");
            for (String pair : pairs)
            {
                if (pair.startsWith("refresh_token="))
                {
                    refreshToken = pair.replace("refresh_token=", "");
                }
                else if (pair.startsWith("access_token="))
                {
                    accessToken = pair.replace("access_token=", "");
                }
            }


            if (accessToken.isEmpty() || refreshToken.isEmpty())
            {
                fallback("error retrieving oauth tokens", true);
                return;
            }

            // Reached only when both tokens are present. The access token is saved under the key
            // jwt_token.
            SdkCore.putBooleanPref("pref_did_log_in", true);
            DebugLog.info(this, "oauth login success");

            JSONObject tokens = new JSONObject();
            tokens.put("jwt_token", accessToken);
            tokens.put("refresh_token", refreshToken);
            SdkCore.appConfig.saveTokens(tokens);

            callback.onResult(false, false);
        }
        catch (Exception e)
        {
            fallback("error parsing oauth response", true);
        }
    }

    /**
     * Replaces any pending timeout with a new 20000 ms one, and also drops anything else queued on
     * this Handler.
     */
    private void restartTimeout()
    {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(timeoutRunnable, 20000L);
    }
}
