package app.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.gardafen.members.sdk.SdkCore;

import app.chat.BaseScreen;
import app.ui.JsonConverter;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import threading.BackgroundExecutor;

/**
 * One call to the server as a screen builds it: the method, the endpoint (a path joined to the
 * server URL by ApiClient.resolveUrl, or a full URL) and the parameters, which go out as the JSON
 * body of a POST or as the query string otherwise. The screen that sends it is kept with it.
 */
public class ServerRequest {

    public interface Callback {
        /** Called on the main thread with the outcome, successful or not. */
        void onResponse(ServerResponse response);
    }

    /**
     * POST unless set, so the no-argument constructor builds a POST and its params go out as a
     * JSON body.
     */
    public ApiClient.HttpMethod method = ApiClient.HttpMethod.POST;
    public String endpoint;
    public HashMap<String, Object> params = new HashMap<>();
    /** When set, ApiClient keeps the call as its pending call, so it can be cancelled. */
    public boolean canBeCanceled;

    private BaseScreen screen;

    public ServerRequest() {
    }

    public ServerRequest(ApiClient.HttpMethod method, String endpoint) {
        this.method = method;
        this.endpoint = endpoint;
    }

    public BaseScreen getScreen() {
        return screen;
    }

    /** The screen that builds and sends this request. */
    public void setScreen(BaseScreen screen) {
        this.screen = screen;
    }

    /**
     * Adds every key of the object to the parameters, replacing values already there. An object
     * that cannot be converted adds nothing.
     */
    public void addParams(JSONObject values) {
        if (values == null)
            return;
        try {
            // toMap runs before putAll, so an object that fails to convert leaves the existing
            // parameters untouched rather than half merged.
            params.putAll(JsonConverter.toMap(values));
        } catch (JSONException ex) {
        }
    }

    /**
     * A new request with the same method, endpoint and screen and its own copy of the parameter
     * map (the values themselves are shared), so changing the copy's parameters leaves this one as
     * it is.
     */
    public ServerRequest copyRequest() {
        ServerRequest copy = new ServerRequest(method, endpoint);
        // A new map with the same value objects, so nested maps or lists are still shared with
        // this request.
        copy.params = new HashMap<>(params);
        copy.canBeCanceled = canBeCanceled;
        copy.screen = screen;
        return copy;
    }

    /**
     * Runs the call through SdkCore.appConfig (ApiClient.makeApiCall) on a background thread and
     * hands the outcome to the callback on the main thread. ApiClient consumes the map it is given
     * (query parameters are removed as they are encoded, a POST gets "user_data" added), so it is
     * given a copy and this request keeps its parameters.
     */
    public void send(final Context context, final Callback callback) {
        // The fields are read now, so changes made to this request after send do not reach the
        // call already running.
        final ApiClient.HttpMethod sentMethod = method;
        final String sentEndpoint = endpoint;
        final HashMap<String, Object> sentParams = new HashMap<>(params);
        final boolean cancelable = canBeCanceled;

        // The thread is named after the endpoint so concurrent calls can be told apart.
        Thread thread = BackgroundExecutor.INSTANCE.newThread(new Runnable() {
            @Override
            public void run() {
                Pair<Boolean, Object> result = SdkCore.appConfig.makeApiCall(sentMethod, sentEndpoint, sentParams, cancelable);
                // Built on the background thread, so the screens, fields and actions in the body
                // are parsed off the main thread.
                final ServerResponse response = new ServerResponse(context, sentEndpoint, result);
                // The callback always runs on the main thread, so it may touch views directly.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(response);
                    }
                });
            }
        }, "ServerRequest " + sentEndpoint);
        thread.start();
    }

    @Override
    public String toString() {
        return "ServerRequest{" + method + " " + endpoint + ", params=" + params + "}";
    }
}
