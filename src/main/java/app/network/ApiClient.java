/*
 * Wraps one shared OkHttp client as a process-wide singleton for the app's JSON API. The
 * constructor picks the server base URL, the timeouts and optional certificate pins, and reloads
 * stored basic, OAuth, SSO and auth-data values. newRequestBuilder and addAuthHeaders put the
 * request token, the app header and whichever credentials are set on each request; makeApiCall,
 * makeMultiPartApiCall, getConsultStatus and newWebSocket then send it through the shared client.
 * HTTP calls block the calling thread, and results come back as a Pair whose first value flags
 * success. saveSession and the save methods replace the held credentials after a login response,
 * and reload rebuilds the client when the server changes.
 */
package app.network;

import android.content.Context;
import android.util.Pair;

import com.activeandroid.query.Select;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.okhttp3.OkHttp3Instrumentation;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.AuthData;
import com.gardafen.members.sdk.data.FileUploadBody;
import com.gardafen.members.sdk.data.HttpCredentials;
import com.gardafen.members.sdk.data.OauthParams;
import com.gardafen.members.sdk.data.PhotoFile;
import com.gardafen.members.sdk.data.SsoAuth;
import com.gardafen.members.sdk.data.User;

import app.db.AppStrings;
import app.db.BoolIds;
import app.ui.AppUtils;
import app.ui.EventCategory;
import app.ui.JsonConverter;
import app.ui.DebugLog;
import app.ui.TranslationLoader;

import okio.BufferedSink;
import okio.Okio;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.CacheControl;
import okhttp3.CertificatePinner;
import okhttp3.Call;
import okhttp3.Credentials;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

@Instrumented
public final class ApiClient {

    /**
     * makeApiCall sends any method other than GET, HEAD and DELETE as a POST with a JSON body, so
     * POST works as the fallback rather than a case of its switch.
     */
    public enum HttpMethod{GET,POST,HEAD,DELETE}

    /**
     * Static and shared by every instance and by resolveUrl; the constructor overwrites it, so
     * useEuRegion and pref_server must be set before the first getInstance, or reload must be
     * called afterwards.
     */
    public static String baseUrl;

    /**
     * Created once by getInstance and replaced only by reload.
     */
    private static ApiClient instance;
    /**
     * Static, so each construction overwrites it; it is sent as the request-token header on every
     * JSON and multipart call.
     */
    public static String requestToken;

    /**
     * Read only in the constructor.
     */
    public static boolean useEuRegion = false;

    public static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");

    /**
     * The constructor copies this default client's builder and replaces the field with the built
     * result, which carries the timeouts and pins every later call uses.
     */
    private OkHttpClient httpClient = new OkHttpClient();
    /**
     * Held in memory; each save method calls clearSession before setting its own value, so through
     * these methods only one of httpAuth, accessToken and jwtAuth is set at a time.
     */
    public String httpAuth = null;
    public String accessToken = null;
    public String refreshToken = null;
    public JwtAuth jwtAuth;
    /**
     * Both JSON objects are sent verbatim as header values by addAuthHeaders; they are loaded from
     * the event sink at construction and replaced from login responses.
     */
    public JSONObject ssoAuthentication;
    public JSONObject authData;
    private Context context;
    /**
     * Set only by makeApiCall when canBeCanceled is true and never cleared here, so it can still
     * point to a finished call.
     */
    public Call pendingCall;
    /**
     * The latest call started by makeApiCall, which is the one cancelCall stops; getConsultStatus
     * and multipart uploads never set it.
     */
    private Call currentCall;
    /**
     * Per-search calls that makeApiCall stores by exact endpoint string, so that a new search can
     * cancel the one still in flight.
     */
    private Call searchCall;
    private Call drugSearchCall;
    private Call allergySearchCall;

    /**
     * Region choice and pref_server settle baseUrl first, because the certificate pinner below
     * takes its host from it.
     */
    private ApiClient(Context context, String request_token) {
        this.context = context;
        requestToken = request_token;

        // With useEuRegion set, a baseUrl of "eu" or the EU server URL picks the EU server and any
        // other value is replaced by the other-region server; without it, an already set baseUrl is kept.
        if (useEuRegion) {
            String euServerUrl = context.getResources().getString(AppStrings.euServerUrl);
            if (baseUrl != null && (baseUrl.equals("eu") || baseUrl.equals(euServerUrl)))
                baseUrl = euServerUrl;
            else
                baseUrl = context.getResources().getString(AppStrings.otherRegionServerUrl);

        }
        else if (baseUrl==null) {
            baseUrl = context.getResources().getString(AppStrings.defaultServerUrl);
        }

        // A stored server preference wins over both branches above.
        String server = SdkCore.getStringPref("pref_server", null);
        if (server != null)
            baseUrl = server;

        // The same value is used for the connect, read and write timeouts.
        int timeOutSeconds = 120;
        if (context.getResources().getBoolean(BoolIds.shortNetworkTimeout))
            timeOutSeconds = 60; // 1 minute

        OkHttpClient.Builder builder=this.httpClient.newBuilder()
                .connectTimeout(timeOutSeconds, TimeUnit.SECONDS)
                .readTimeout(timeOutSeconds, TimeUnit.SECONDS)
                .writeTimeout(timeOutSeconds, TimeUnit.SECONDS);

        if (context.getResources().getBoolean(BoolIds.certificatePinningEnabled)) {
            try {
                String domain = baseUrl.replace("https://", "");

                // Pins the host to a fixed set of SHA-256 key hashes; a handshake whose chain
                // matches none of them fails with SSLPeerUnverifiedException, which makeApiCall
                // handles separately.
                CertificatePinner certificatePinner = new CertificatePinner.Builder()
                        .add(domain, "sha256/8Rw90Ej3Ttt8RRkrg+WYDS9n7IS03bk5bjP/UXPtaY8=")
                        .add(domain, "sha256/Ko8tivDrEjiY90yGasP6ZpBU4jwXvHqVvQI0GS3GNdA=")
                        .add(domain, "sha256/JSMzqOOrtyOT1kmau6zKhgT676hGgczD5VMdRMyJZFA=")
                        .add(domain, "sha256/++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI=")
                        .add(domain, "sha256/jQJTbIh0grw0/1TkHSumWb+Fs0Ggogr621gT3PvPKG0=")
                        .add(domain, "sha256/FEzVOUp4dF3gI0ZVPRJhFbSJVXR+uQmMH65xhs1glH4=")
                        .add(domain, "sha256/Y9mvm0exBk1JoQ57f9Vm28jKo5lFm/woKcVxrYxu80o=")
                        .build();
                builder.certificatePinner(certificatePinner);
            } catch (Exception ex) {
                DebugLog.error(this, " certificate pinning setup failed: " + ex.getMessage());
                if (SdkCore.listener != null)
                    SdkCore.listener.onException(ex);
            }
        }

        // Replaces the default client; newWebSocket derives its client from this one.
        this.httpClient = builder.build();

        if (!AppUtils.isPersistenceDisabled()) {
            // may have user and passwd and refresh token
            HttpCredentials httpCredentials = new Select().from(HttpCredentials.class).executeSingle();

            // Basic credentials take priority: OAuth tokens are read only when no row with both
            // user and password exists, so the two are never loaded together.
            if (httpCredentials != null && httpCredentials.user != null && httpCredentials.password != null) {
                this.httpAuth = Credentials.basic(httpCredentials.user, httpCredentials.password);
                // An empty stored refresh token is ignored.
                if (httpCredentials.refreshToken != null && !httpCredentials.refreshToken.isEmpty())
                    this.refreshToken = httpCredentials.refreshToken;
            } else {
                // may have oauth tokens
                OauthParams oauthParams = new Select().from(OauthParams.class).executeSingle();
                if (oauthParams != null) {
                    accessToken = oauthParams.accessToken;
                    refreshToken = oauthParams.refreshToken;
                }
            }
        }

        // SSO and auth data come from the event sink even when persistence is disabled.
        loadSsoAuth();
        loadAuthData();
    }


    /**
     * Adds a header for each credential that is set; the refresh token is sent with any scheme,
     * not only with OAuth.
     */
    private void addAuthHeaders(Request.Builder builder) {

        if (this.httpAuth != null) {
            DebugLog.info(this, " http auth : [redacted]");
            builder.addHeader("Authorization", this.httpAuth);
        }

        if (accessToken != null) {
            DebugLog.info(this," oauth access token: [redacted]");
            DebugLog.info(this," oauth refresh token: [redacted]");
            builder.addHeader("Authorization", "Bearer " + accessToken);
        }

        if (refreshToken != null )
            builder.addHeader("oauth-refresh-token", refreshToken);

        if (jwtAuth != null && jwtAuth.token != null ) {
            DebugLog.info(this," jwt auth : [redacted]");
            builder.addHeader("Authorization", "Bearer " + jwtAuth.token);
        }

        if (ssoAuthentication != null)
            builder.addHeader("authentication-sso", ssoAuthentication.toString());

        if (authData != null)
            builder.addHeader("authentication-data", authData.toString());

    }

    /**
     * Every JSON call and web socket starts from this builder, so they all carry the same identity
     * and credential headers; makeMultiPartApiCall builds its own request and adds auth through
     * addAuthHeaders.
     */
    private Request.Builder newRequestBuilder() {

        Request.Builder builder = new Request.Builder();
        // Forces a network fetch so that no response is served from an HTTP cache.
        builder.cacheControl(CacheControl.FORCE_NETWORK);

        builder.addHeader("Accept", "application/json");
        builder.addHeader("Gardafen-API-Request-Token", requestToken);

        builder.addHeader("Mobile-APP-Request", AppUtils.getMobileAppHeader(context));

        addAuthHeaders(builder);
        return builder;
    }

    /**
     * Absolute URLs pass through unchanged; anything else is joined to baseUrl, with a slash added
     * when the endpoint lacks one. For example, consult_status becomes baseUrl/consult_status and
     * /ehr/drug_search becomes baseUrl/ehr/drug_search. The prefix test ignores case.
     */
    public static String resolveUrl(String endpoint) {

        if (!endpoint.toLowerCase().startsWith("https") && !endpoint.toLowerCase().startsWith("http")) {

            if (endpoint.startsWith("/")) {
                endpoint = baseUrl + endpoint;
            } else {
                endpoint = baseUrl + "/" + endpoint;
            }
        }
        return endpoint;
    }

    /**
     * Synchronized so that concurrent first calls build a single instance; after that, context and
     * request_token are ignored.
     */
    public static synchronized ApiClient getInstance(Context context, String request_token) {

        if (instance == null) {
            instance = new ApiClient(context, request_token);
        }

        return instance;
    }


    /**
     * Returns the non-empty error string of a JSON object result, or null when there is none or
     * when the second value is not a JSONObject, such as a ResponseError or a JSONArray.
     */
    public static String extractError(Pair<Boolean, ?> objectPair) {

        if (objectPair.second == null || !(objectPair.second instanceof JSONObject))  return null;

        JSONObject objectResult = (JSONObject) objectPair.second;
        String msg = objectResult.optString("error");

        if (!msg.isEmpty()) {
            return msg;
        }
        return null;
    }

    /**
     * Turns a response body into (code, message), with -1 meaning no error; callers treat any
     * other code as a failure to show. The code comes from error_code, else from response_code,
     * else it is 0.
     */
    public static Pair<Integer, String> toErrorPair(JSONObject jsonObject) {

        int code = 0;

        try {
            code = jsonObject.getInt("error_code");
        }
        catch (JSONException ex) {
            // Only reached when error_code is missing or is not a number.
            try {
                code = jsonObject.getInt("response_code");
            }
            catch (Exception ex2) {
                code = 0;
            }
        }

        String msg = "";

        // Known codes map to fixed messages; for 2 and 22, a server message replaces the fixed one
        // when present.
        switch (code) {
            case 1: msg = "The authentication token passed is not valid."; break;
            case 2:
                msg = "Some required fields were not passed.";

                try {
                    msg = jsonObject.getString("message");
                }
                catch (Exception ex) {

                }

                break;
            case 3: msg = "Invalid username and/or password."; break;
            case 4: msg = "Can't Register Minor."; break;
            case 5: msg = "Record not found."; break;
            case 6: msg = "Account Locked.\n\n Maximum login attempts exceeded. Your account has been locked for 30 minutes.\n\n If you need your account unlocked, please call " + SdkCore.listener.getCallCenterPhone() + "."; break;
            case 7: msg = "WARNING.\n\n Invalid username and/or password.You will have one more chance to log in before account is locked. \n\n If you have forgotten your password, use the Reset Password button."; break;
            case 20: msg = "Access Denied."; break;
            case 21: msg = "Login Expired."; break;
            case 22: msg = "Not Eligible for Registration.";

                try {
                    msg = jsonObject.getString("message");
                }
                catch (Exception ex) {

                }
                break;
            case 23: msg = "We were unable to process your registration. Please contact the Call Center at " + SdkCore.listener.getCallCenterPhone() + ".";break;
            case 24: msg = "We were unable to process your unregister request. Please contact the Call Center at " + SdkCore.listener.getCallCenterPhone() + ".";break;
            case 25: msg = "Action Failed."; break;
            case 500: msg = "Uncaught Exception - internal error."; break;
            // Code 100 carries an SDK-level error: the code becomes sdk_error_code, or 9 when that
            // key is absent, and without sdk_error_message the message stays empty, so the pair
            // ends as -1.
            case 100:
                code = 9;
                if (jsonObject.has("sdk_error_code"))
                    code = jsonObject.optInt("sdk_error_code");

                if (jsonObject.has("sdk_error_message"))
                    msg = jsonObject.optString("sdk_error_message");

                break;
            case -1: break;
            // Code 0, the usual case when neither code key exists, is checked for member status.
            // valid false gives (7, Member Not Valid); valid true with registered false gives (1,
            // Member not registered); anything else leaves the message empty.
            case 0:
                if (jsonObject.has("valid") && !jsonObject.optBoolean("valid")) {
                    code = 7;
                    msg = "Member Not Valid";
                }

                else if (jsonObject.has("valid") && jsonObject.optBoolean("valid")) {
                    if (jsonObject.has("registered") && !jsonObject.optBoolean("registered")) {
                        code = 1;
                        msg = "Member not registered";
                    }
                }
                break;
            // Any code not listed, e.g. 404, becomes No Response and keeps its code.
            default: msg = "No Response";
        }

        // An empty message turns the result into no-error. For example, {valid:true,
        // registered:true} goes from 0 to -1, as does code -1 itself, while {error_code:3} yields
        // (3, Invalid username and/or password.).
        if (msg.isEmpty()) code = -1;

        return new Pair<>(code, msg);
    }

    /**
     * Replaces only the last occurrence; e.g. target png in photo.png.png gives photo.png.jpg.
     * Text without the target comes back unchanged.
     */
    public static String replaceLast(String target, String replacement, String text) {
        int index = text.lastIndexOf(target);
        if (index == -1)
            return text;

        return text.substring(0, index) + replacement
                + text.substring(index + target.length());
    }

    /**
     * Takes the data object of a login response; when it is absent, the in-memory authData becomes
     * null but the stored copy is left as it was.
     */
    private void saveUserData(JSONObject values) {
        authData = values.optJSONObject("data");

        if (authData!=null) {
            SdkCore.eventSink.clearAuthData();

            SdkCore.eventSink.saveAuthData(authData);
        }
    }

    /**
     * Drops every other credential first, so only the JWT is sent as the bearer token.
     */
    private void saveJwt(JSONObject values) {
        clearSession();

        jwtAuth = new JwtAuth(values);
    }

    /**
     * When authentication_sso is absent, the in-memory value becomes null but the stored copy is
     * left as it was.
     */
    private void saveSsoAuth(JSONObject values) {

        ssoAuthentication = values.optJSONObject("authentication_sso");

        if (ssoAuthentication!=null) {

            SdkCore.eventSink.clearSsoAuth();

            SdkCore.eventSink.saveSsoAuth(ssoAuthentication);
        }
    }

    /**
     * Writes a supported file body into the download directory under a fixed base name plus the
     * extension for its MIME type, so a later download of the same type replaces the earlier file.
     * Returns (true, FileTypes) or (false, ResponseError with code 500).
     */
    private Pair<Boolean, Object> saveDownloadedFile(ResponseBody responseBody) {

        try {
            String mime = responseBody.contentType().toString();

            String extension = FileTypes.getExtension(mime);

            // An unmapped MIME type is reported to the listener and returned as a failure before
            // any file is opened.
            if (extension == null) {
                SdkCore.listener.onException(new Exception("Unsupported file type downloaded: " + mime));
                return new Pair<>(false, new ResponseError(500, "Failed to download file"));
            }
            File file = new File(AppUtils.getDownloadDirectory(context), "acmehealth." + extension);
            BufferedSink bufferedSink = Okio.buffer(Okio.sink(file));
            bufferedSink.writeAll(responseBody.source());
            bufferedSink.close();

            // A file that is missing or empty after writing counts as a failed download.
            if (!file.exists() || file.length() == 0)
                return new Pair<>(false, new ResponseError(500, "Failed to download file"));

            return new Pair<>(true, new FileTypes(file, mime));

        } catch (Exception ex) {
            return new Pair<>(false, new ResponseError(500, "Failed to write file to disk"));
        }
    }

    /**
     * Joins params as key=value pairs separated by &, URL-encoding only the values in UTF-8, e.g.
     * {term: a b} gives term=a+b. Each entry is removed as it is written, so the caller's map is
     * empty afterwards; pair order follows HashMap iteration. A null value throws on toString.
     */
    private String encodeParams(HashMap<String, ?> params) throws Exception {

        String uri = "";
        Iterator it = params.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            String add = pair.getKey() + "=" + URLEncoder.encode(pair.getValue().toString(), "UTF-8");
            if (uri.isEmpty())
                uri += add;
            else
                uri += "&" + add;

            it.remove();
        }
        return uri;
    }


    /**
     * Parses the stored auth data back into JSON; a stored string that does not parse is ignored
     * and authData stays null.
     */
    private void loadAuthData() {

        AuthData data = SdkCore.eventSink.getAuthData();

        if (data != null && data.authData != null)
            try {
                authData = new JSONObject(data.authData);
            } catch (JSONException ex) {

            }
    }


    /**
     * A stored SSO string that does not parse is ignored and ssoAuthentication stays null.
     */
    private void loadSsoAuth() {

        SsoAuth auth = SdkCore.eventSink.getSsoAuth();

        if (auth != null && auth.authentication != null)
            try {
                ssoAuthentication = new JSONObject(auth.authentication);
            } catch (JSONException ex) {

            }

    }


    /**
     * Opens a web socket to url (ws:// or wss://) on this client, so it has the same pins and
     * headers as every call; reads on it have no timeout, since a socket may stay quiet for long.
     */
    public WebSocket newWebSocket(String url, WebSocketListener listener) {
        Request.Builder builder = newRequestBuilder();
        builder.url(url);
        // newBuilder keeps the main client's connection pool, pins and other timeouts; only the
        // read timeout differs.
        OkHttpClient socketClient = this.httpClient.newBuilder().readTimeout(0, TimeUnit.MILLISECONDS).build();
        return socketClient.newWebSocket(builder.build(), listener);
    }


    /**
     * Cancels only the latest makeApiCall call; its blocked execute then throws, and makeApiCall
     * returns an empty error message for it.
     */
    public void cancelCall() {
        if (currentCall != null)
            currentCall.cancel();
    }


    /**
     * Drops the in-memory basic, OAuth and JWT credentials and, when persistence is on, the stored
     * ones; SSO and auth data are left in place.
     */
    public void clearSession() {

        jwtAuth = null;

        accessToken = null;
        refreshToken = null;

        httpAuth = null;

        if (!AppUtils.isPersistenceDisabled())
            SdkCore.eventSink.clearCredentials();
    }


    /**
     * Posts the consultation id as JSON and returns the parsed body on 200. It returns null for an
     * empty id, any other status or any exception, and builds its URL from baseUrl directly
     * instead of through resolveUrl. It blocks the calling thread and cannot be stopped by
     * cancelCall.
     */
    public JSONObject getConsultStatus(String consultId) {

        DebugLog.info(this, " getConsultStatus: " + consultId );

        if (consultId.isEmpty()) return null;

        try {
            Request.Builder builder = newRequestBuilder();

            JSONObject json = new JSONObject();
            json.put("consultation_id", consultId);

            RequestBody body = RequestBody.create(jsonMediaType, json.toString());
            builder.post(body);
            builder.addHeader("Content-Type", "application/json");
            builder.url(baseUrl + "/consult_status");

            Request request = OkHttp3Instrumentation.build(builder);

            Call call=!(httpClient instanceof OkHttpClient) ? this.httpClient.newCall(request) : OkHttp3Instrumentation.newCall(this.httpClient, request);
            Response response = call.execute();

            if (response.code() == 200) {
                return new JSONObject(response.body().string());
            }
            else
            {
                DebugLog.error(this, " getConsultStatus Code: " + response.code());
            }
        }
        catch (Exception ex)
        {
            DebugLog.error(this, " getConsultStatus Exception: " + ex.getMessage());
        }
        return null;
    }


    /**
     * Cancels a previous registration search that is still live before starting the next one, so
     * only the newest term's call can complete normally. Returns (true, body) only when
     * toErrorPair finds no error; a server-reported error is shown on the UI thread and, like a
     * failed call, yields (false, null).
     */
    public Pair<Boolean, JSONObject> searchRegistrations(final MainActivity activity, String term) {

        if (searchCall != null && !searchCall.isCanceled())
            searchCall.cancel();

        HashMap<String, Object> params = new HashMap<>();

        params.put("term", term);

        // makeApiCall stores the new call in searchCall because this endpoint string matches its
        // check exactly.
        Pair<Boolean, ?> result = makeApiCall(HttpMethod.GET, "registrations_search", params,false);

        if (result.first) {
            JSONObject jsonObject = (JSONObject) result.second;

            final Pair<Integer, String> error = toErrorPair(jsonObject);

            if (error.first != -1) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.showError(error.second);
                        SdkCore.trackingEnabled = true;
                    }
                });
                return new Pair<>(false, null);
            } else {
                return new Pair<>(true, jsonObject);
            }
        }

        return new Pair<>(false, null);
    }

    //  Call API with {params} and return response in JSONObject Array[] or JSONObject
    public Pair<Boolean, Object> makeApiCall(HttpMethod method, String endpoint, HashMap<String, Object> params, boolean canBeCanceled) {

        // track when last Api call was done
        if (!endpoint.equals("authentication/token_refresh"))
            SdkCore.lastTrackTime = System.currentTimeMillis();

        // For new consult requests, a missing or empty member_id is reported to the listener, but
        // the call still goes ahead.
        if (SdkCore.listener!=null && endpoint.contains("screens/request_consult/new") && params!=null) {
            Object mid=params.get("member_id");

            if (mid==null)
                SdkCore.listener.onException(new Exception("makeApiCall: no member_id"));
            else if (mid.toString().isEmpty())
                SdkCore.listener.onException(new Exception("makeApiCall, member_id empty"));
        }

        // Declared outside the try so that the catch can tell a canceled call from a real failure.
        // Results are (true, JSONObject, JSONArray or FileTypes) on 200 and (false, ResponseError)
        // otherwise.
        Call call=null;

        try {

            String completeUrl = resolveUrl(endpoint);
            Request.Builder builder = newRequestBuilder();

            switch(method) {
                case GET : builder.get(); break;
                case HEAD: builder.head(); break;
                case DELETE: builder.delete(); break;
            }

            // Everything except GET, HEAD and DELETE posts a JSON body; the stored user's data is
            // added as user_data, which also puts it into the caller's map.
            if (method != HttpMethod.GET && method != HttpMethod.HEAD && method != HttpMethod.DELETE) {

                if (params == null) params = new HashMap<>();

                User authUser = SdkCore.eventSink.getSettings();

                if (authUser != null)

                    if (authUser.data!=null)
                        params.put("user_data", authUser.data);

                JSONObject jsonObject = (JSONObject) JsonConverter.wrap(params);

                RequestBody body = RequestBody.create(jsonMediaType, jsonObject.toString());

                DebugLog.info(this, " POST body: " + jsonObject.toString());

                builder.post(body);
                builder.addHeader("Content-Type", "application/json");
            }
            else if (params != null) {
                // Methods without a body carry params in the query string; encodeParams empties
                // the map as it goes, so a map the caller reuses comes back empty.
                completeUrl += "?" + encodeParams(params);
            }

            DebugLog.info(this, " url: " + completeUrl);

            builder.url(completeUrl);

            Request request = OkHttp3Instrumentation.build(builder);

            DebugLog.info(this,"headers: [redacted]");

            call=!(this.httpClient instanceof OkHttpClient) ? this.httpClient.newCall(request) : OkHttp3Instrumentation.newCall(this.httpClient, request);

            // These strings must match exactly what searchRegistrations and searchEhr compare
            // against, including the leading slash on the allergy search; otherwise the previous
            // search is not canceled.
            if (endpoint.equals("registrations_search"))
                searchCall = call;
            else if (endpoint.equals("ehr/drug_search"))
                drugSearchCall = call;
            else if (endpoint.equals("/ehr/allergy_search_v2"))
                allergySearchCall = call;

            if (canBeCanceled)
                pendingCall = call;

            // Overwritten by every call, so cancelCall reaches only the newest one.
            currentCall = call;

            Response response = call.execute();

            DebugLog.info(this," code: " + response.code());

            // Any status other than 200 fails. The message is the generic one unless the body
            // parses as JSON; then it becomes the body's error string, which is empty when that
            // key is missing.
            if (response.code() != 200) {
                String errorMsg = TranslationLoader.getGenericErrorMessage();

                try {
                    String contents = response.body().string();

                    DebugLog.info(this,  " response: " + contents);

                    // Each non-200 response is pushed to the listener with the endpoint, the
                    // status and the body.
                    SdkCore.listener.onLocalPush(EventCategory.NETWORK,"makeApiCall for url: " + endpoint + " error code: " + response.code() + ", response: " + contents);

                    JSONObject responseData = new JSONObject(contents );
                    errorMsg = responseData.optString("error");
                } catch (Exception ex) {

                }

                return new Pair<>(false, new ResponseError(response.code(), errorMsg));
            }

            try {
                // A body whose content type is a supported file type is saved to disk instead of
                // parsed; a body with no content type throws here and returns the generic error.
                if (FileTypes.FileExtension.isSupported(response.body().contentType().toString())) {
                    return saveDownloadedFile(response.body());
                } else {
                    String contents = response.body().string();
                    DebugLog.info(this,  " response: [redacted]");

                    // Parses as a JSON object first, then as an array; a body that is neither
                    // makes JSONArray throw and returns the generic error.
                    try {
                        return new Pair<>(true, new JSONObject(contents));
                    } catch (JSONException ex) {
                        return new Pair<>(true, new JSONArray(contents));
                    }
                }
            } catch (Exception ex) {
                DebugLog.error(this, " response exception: " + ex.getMessage());
                return new Pair<>(false, new ResponseError(500, TranslationLoader.getGenericErrorMessage()));
            }
        } catch(SSLPeerUnverifiedException ex) {
            if (MainActivity.instance!=null) {
                MainActivity.instance.onSslPeerUnverified();
            }

            DebugLog.error(this, " api call exception: " + ex.getClass() + " : " + ex.getMessage() );
            return new Pair<>(false,new ResponseError(500, TranslationLoader.getGenericErrorMessage()));
        } catch (Exception ex) {

            DebugLog.error(this,  " api call exception: " + ex.getClass() + " : " + ex.getMessage() );

            // A call stopped by cancelCall or by a newer search gets an empty message, which lets
            // callers skip showing an error for it.
            return new Pair<>(false, new ResponseError(500, call!=null && call.isCanceled()? "" :  TranslationLoader.getGenericErrorMessage()));
        }

    }

    // multipart cannot be canceled
    public Pair<Boolean, ?> makeMultiPartApiCall(String endpoint, PhotoFile photoFile, HashMap<String, ?> params, FileUploadBody.ProgressListener progressListener) {
        // Uploads one file as a single multipart part; the call is never stored in currentCall or
        // pendingCall, so cancelCall does not reach it.
        try {
            String completeUrl = resolveUrl(endpoint);

            DebugLog.info(this,  " makeMultiPartApiCall, url: " + endpoint + " ,params: " + params );

            MultipartBody.Builder builder = new MultipartBody.Builder("AcmehealthMultiPartBoundary")
                    .setType(MultipartBody.FORM);

            // A .png name is lowercased and given a jpg extension, e.g. Scan.PNG becomes scan.jpg;
            // other names keep their case.
            String fileName = photoFile.uploadFilename.replace(":nopm:", "");
            if (fileName.toLowerCase().endsWith(".png")) {
                fileName = replaceLast("png", "jpg", fileName.toLowerCase());
            }

            // All params travel inside the part's Content-Disposition header, not as separate form
            // fields. For example, title photo, file a.jpg and member_id 5 give form-data;
            // name=photo; filename="a.jpg"; member_id=5.
            StringBuilder formFields = new StringBuilder("form-data");
            formFields.append("; name=").append(photoFile.title).append("; filename=\"").append(fileName).append("\"");

            String[] keys = {"attachment_type_cd", "member_id"};

            // attachment_type_cd and member_id come first and are removed from the caller's map,
            // so the loop below does not repeat them; the rest follow in HashMap order.
            if (params != null) {
                for (String key : keys) {
                    if (params.containsKey(key)) {
                        formFields.append("; ").append(key).append("=").append(params.get(key));
                    }
                    params.remove(key);
                }
            }

            if (params != null) {
                for (Map.Entry<String, ?> listEntry : params.entrySet()) {
                    formFields.append("; ").append(listEntry.getKey()).append("=").append(listEntry.getValue());
                }
            }

            // Create the headers
            Headers headers = new Headers.Builder().add("Content-Disposition",
                    formFields.toString()).build();

            // Built by hand rather than with newRequestBuilder, so it has no forced-network cache
            // control and carries its own Accept and language headers; the photo's uuid is set as
            // the request tag.
            Request.Builder requestBuilder = new Request.Builder().addHeader("Accept",
                    "application/json,text/plain").addHeader("Accept-Language", "en-us")
                    .addHeader("Proxy-Connection", "keep-alive").addHeader("Gardafen-API-Request-Token", requestToken)
                    .addHeader("Mobile-APP-Request", AppUtils.getMobileAppHeader(context))
                    .tag(photoFile.uuid).url(completeUrl)
                    .post(builder.addPart(headers,
                            new FileUploadBody(context, photoFile, progressListener)).build());

            // Credentials are added the same way as for JSON calls.
            addAuthHeaders(requestBuilder);

            Request request;

            if (!(requestBuilder instanceof Request.Builder))
                request = requestBuilder.build();
            else
                request = OkHttp3Instrumentation.build(requestBuilder);

            DebugLog.info(this, " url: "+completeUrl );

            Call call = !(this.httpClient instanceof OkHttpClient) ? this.httpClient.newCall(request) : OkHttp3Instrumentation.newCall(this.httpClient, request);
            Response response = call.execute();

            DebugLog.info(this, " code: " + response.code());

            // Non-200 handling mirrors makeApiCall, but without the listener push.
            if (response.code() != 200) {
                String errorMsg = TranslationLoader.getGenericErrorMessage();
                try {
                    String contents = response.body().string();
                    DebugLog.info(this, " response: " + contents);
                    JSONObject responseData = new JSONObject(contents);
                    errorMsg = responseData.optString("error");
                } catch (Exception ex) {
                }
                return new Pair<>(false, new ResponseError(response.code(), errorMsg));
            }

            try {
                String contents = response.body().string();
                DebugLog.info(this,  " response: " + contents);
                JSONObject jsonObject = new JSONObject(contents);

                // A 200 can still report failure in the body. status error fails; without status,
                // errors must be null or []; without errors, error must be null; with none of
                // these keys the upload counts as a success. For example, {status:ok} succeeds and
                // {errors:["x"]} fails.
                boolean isSuccess;
                try {
                    isSuccess = ! "error".equals(jsonObject.getString("status"));
                } catch (JSONException ex) {
                    try {
                        String errors = jsonObject.getString("errors");
                        isSuccess = "null".equals(errors) || "[]".equals(errors);
                    } catch (JSONException ex2) {
                        try {
                            isSuccess = "null".equals(jsonObject.getString("error"));
                        } catch (JSONException ex3) {
                            isSuccess = true;
                        }
                    }
                }

                // The parsed body is returned on both outcomes, so callers can read its fields
                // either way.
                return new Pair<>(isSuccess, jsonObject);
            } catch (Exception ex) {
                DebugLog.error(this, " response exception: " + ex.getMessage());
                return new Pair<>(false, new ResponseError(500, TranslationLoader.getGenericErrorMessage()));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            DebugLog.error(this,  " api call exception: " + ex.getClass() + " : " + ex.getMessage() );
            return new Pair<>(false, new ResponseError(500, TranslationLoader.getGenericErrorMessage()));
        }
    }

    // can be jwt token or tokens
    public void saveSession(JSONObject jsonObject) {
        
        // Only one credential branch runs, checked in this order: JWT plus refresh token as OAuth
        // tokens, JWT alone, then basic credentials from person_id or a client_id/client_token
        // pair. A response that matches none leaves the current credentials as they were, while
        // SSO and user data are updated in every case.
        if (jsonObject.has("jwt_token") && jsonObject.has("refresh_token")) {
            saveTokens(jsonObject);
        }

        else if (jsonObject.has("jwt_token")) {
            saveJwt(jsonObject);
        }

        else if (jsonObject.has("person_id") || (jsonObject.has("client_id") && jsonObject.has("client_token")) ) {
            saveCredentials(jsonObject);
        }

        saveSsoAuth(jsonObject);

        saveUserData(jsonObject);
    }


    /**
     * When client id and client token are both non-empty, they replace person_id and
     * authentication_token as the basic-auth pair; missing keys become empty strings through
     * optString.
     */
    public void saveCredentials(JSONObject values) {

        clearSession();

        String basicAuthUser = values.optString("person_id");
        String password = values.optString("authentication_token");

        String twoFactorToken = values.optString("two_factor_token");
        String clientUser = values.optString("client_id");
        String clientPasswd = values.optString("client_token");
        String clientRefreshToken = values.optString("client_refresh_token");

        if (!clientUser.isEmpty() && !clientPasswd.isEmpty()) {
            basicAuthUser = clientUser;
            password = clientPasswd;
        }

        // When a stored row exists, the first one is updated instead of adding another.
        List<HttpCredentials> httpCrendentials=null;

        if (!AppUtils.isPersistenceDisabled()) {
            httpCrendentials = new Select().from(HttpCredentials.class).execute();
        }

        HttpCredentials httpCredentials;

        if (httpCrendentials != null && httpCrendentials.size() != 0) {
            httpCredentials = httpCrendentials.get(0);
        } else {
            httpCredentials = new HttpCredentials();
        }

        this.httpAuth = Credentials.basic(basicAuthUser, password);

        // In memory, the refresh token changes only when the response has one, but the stored row
        // always takes the new value, empty or not.
        if (!clientRefreshToken.isEmpty()) {
            this.refreshToken = clientRefreshToken;
        }

        httpCredentials.user = basicAuthUser;
        httpCredentials.password = password;

        httpCredentials.refreshToken = clientRefreshToken;

        // A stored two-factor token is overwritten only by a non-empty one.
        if (!twoFactorToken.isEmpty()) {
            httpCredentials.twoFactorToken = twoFactorToken;
        }

        if (!AppUtils.isPersistenceDisabled())
            httpCredentials.save();
    }

    /**
     * Holds jwt_token as the OAuth bearer access token together with its refresh token, and stores
     * the pair when persistence is on, after clearing old stored credentials.
     */
    public void saveTokens(JSONObject jsonObject) {

        clearSession();

        accessToken = jsonObject.optString("jwt_token");
        refreshToken = jsonObject.optString("refresh_token");

        OauthParams oauthParams = new OauthParams();

        oauthParams.accessToken = accessToken;
        oauthParams.refreshToken = refreshToken;

        // clear all old data
        if (!AppUtils.isPersistenceDisabled())  {
            SdkCore.eventSink.clearCredentials();
            oauthParams.save();
        }
    }

    /**
     * Cancels the previous still-running search for the same endpoint only, so allergy and drug
     * searches do not stop each other. Returns (term, body) on success, pairing the result with
     * the term that produced it, and (null, null) on a failed call or a server-reported error,
     * which is shown on the UI thread.
     */
    public Pair<String, JSONObject> searchEhr(MainActivity activity, String term, String endPoint) {

        if (endPoint.equals("/ehr/allergy_search_v2") && allergySearchCall != null && !allergySearchCall.isCanceled())
            allergySearchCall.cancel();
        else if (endPoint.equals("ehr/drug_search") && drugSearchCall != null && !drugSearchCall.isCanceled())
            drugSearchCall.cancel();

        HashMap<String, Object> params = new HashMap<>();

        params.put("term", term);

        Pair<Boolean, ?> result = makeApiCall(HttpMethod.GET, endPoint, params, false);

        if (result.first) {

            JSONObject jsonObject = (JSONObject) result.second;

            final Pair<Integer, String> error = toErrorPair(jsonObject);

            if (error.first != -1) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.showError(error.second);
                    }
                });
                return new Pair<>( null, null);
            } else {
                return new Pair<>(term, jsonObject);
            }
        }
        return new Pair<>( null, null);
    }

    /**
     * Builds the client again for the current server (after the server selection changed
     * pref_server), so timeouts and certificate pinning follow the new base URL; later
     * getInstance calls and SdkCore.appConfig return the new client.
     */
    public void reload() {
        synchronized (ApiClient.class) {
            // The new instance reloads stored credentials and SSO and auth data, but jwtAuth lives
            // only in memory and starts as null again.
            instance = new ApiClient(context, requestToken);
        }
        SdkCore.appConfig = instance;
    }
}
