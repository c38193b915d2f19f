/*
 * Keeps a live chat updated by polling the server on a background thread until the chat ends or
 * gives up. onStartCommand reads a JSON config from the intent extra, sets the intervals and the
 * poll action, goes foreground on Android O and later and starts the single polling thread. Each
 * pass of the loop checks the SdkCore globals and the static controller, waits out lost
 * connectivity, POSTs the action's data to the action's value, and posts the response to the
 * controller's activity handler. The loop ends on a missing reference, a chatPollingStop action,
 * the no-connection or no-response timeout, or onDestroy clearing running.
 */
package com.gardafen.members.sdk.utils;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Pair;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;

import app.network.ApiClient;
import app.network.ServerResponse;
import app.screens.ChatScreen;
import app.ui.AppUtils;
import app.ui.DebugLog;
import app.ui.ScreenParser;
import app.ui.JsonConverter;
import threading.BackgroundExecutor;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatPollingService extends Service
{
    /**
     * Name of the string extra that carries the JSON config onStartCommand parses.
     */
    public static   String         INTENT_KEY         = "intent_chat_polling_service";
    /**
     * Shared with the main thread; the loop stops when it finds this null, and each posted
     * runnable acts only while it still holds the object read at the start of that pass.
     */
    public static ChatScreen controller;

    private Action    action;
    /**
     * All three are seconds from the config, multiplied by 1000 wherever they meet millisecond
     * times; the defaults are 15, 300 and 180.
     */
    private int noConnectionWait;
    private int noResponseTimeout;
    private int noConnectionTimeout;

    /**
     * Cleared by onDestroy on the main thread and by the loop itself; checked at the top of each
     * pass and again after the blocking request.
     */
    private boolean running = true;
    /**
     * Created once per service instance; a second start throws IllegalThreadStateException, which
     * onStartCommand catches, so a repeated start command updates the config fields but keeps the
     * one loop.
     */
    private Thread  pollingThread;

    /**
     * -1 means unset. disconnectedSince marks when connectivity was first found missing,
     * noResponseSince the start of a run of empty or failed responses, and elapsedNoResponse the
     * milliseconds since then.
     */
    private long disconnectedSince = -1;
    private long noResponseSince   = -1;
    private long elapsedNoResponse = -1;

    public ChatPollingService()
        {
        pollingThread =
            BackgroundExecutor.INSTANCE.newThread(() -> pollLoop(), "chatPolling");
        }

    private void pollLoop()
        {
        while (running)
            {
            // Read once a pass: live chat's end clears it on the main thread meanwhile, and an answer
            // posted for it is dropped if live chat has ended by the time it runs.
            final ChatScreen controller = ChatPollingService.controller;
            // stop the polling service if any of the references are missing
            if (SdkCore.eventSink == null)
                {
                stopSelf();
                break;
                }
            if (SdkCore.currentScreen == null)
                {
                running = false;
                stopSelf();
                break;
                }
            if (SdkCore.appConfig == null)
                {
                running = false;
                stopSelf();
                break;
                }
            if (controller == null)
                {
                running = false;
                stopSelf();
                break;
                }

            // check if there is a connection
            boolean hasConnection = AppUtils.isNetworkAvailable(getApplicationContext());

            // Checked before the current connectivity, so a pass that finds the network back still
            // ends the chat if the outage already ran too long. With the defaults, offline from
            // time t and passes every 15 s, the pass at t+180 s is not strictly greater, and the
            // one near t+195 s ends the chat.
            if (disconnectedSince != -1 &&
                System.currentTimeMillis() - disconnectedSince > noConnectionTimeout * 1000)
                {
                if (controller != null)
                    {
                    controller.activity.getHandler()
                        .post(new Runnable()
                        {
                        @Override
                        public void run()
                            {
                            if (ChatPollingService.controller == controller) controller.showNoConnectionMessage();
                            }
                        });
                    }
                running = false;
                stopSelf();
                break;
                }

            if (! hasConnection)
                {
                // Only the first offline pass records the time, so the outage is measured from its
                // start.
                if (disconnectedSince == -1)
                    {
                    disconnectedSince = System.currentTimeMillis();
                    }
                try
                    {
                    Thread.sleep(noConnectionWait * 1000);
                    }
                catch (Exception e) { }

                continue;
                }
            else
                {
                // reset no connections timeouts
                disconnectedSince = -1;
                }

            long begints = System.currentTimeMillis();

            if (action == null)
                {
                continue;
                }

            // Rebuilt from action.data each pass; if the conversion throws, the request still goes
            // out with empty params.
            HashMap<String, Object> params = new HashMap<>();
            try { params.putAll(JsonConverter.toMap(action.data)); }
            catch (Exception e) {}

            DebugLog.info(ChatPollingService.this,
                " sending poll request with params: " + params);

            // Blocks this thread; first is the success flag, and second is the JSON body on
            // success or the error otherwise.
            Pair<Boolean, Object> pollRequest =
                SdkCore.appConfig
                    .makeApiCall(ApiClient.HttpMethod.POST, action.value, params, false);

            DebugLog
                .info(ChatPollingService.this,
                    pollRequest.first + " response time: " + (System.currentTimeMillis() - begints));

            // onDestroy may have cleared running during the request; returning here drops the
            // response instead of posting it.
            if (! running)
                {
                DebugLog.warn(this, "shouldRun=false, exiting! ");
                return;
                }

            if (pollRequest.first)
                {
                JSONObject responseJSON = (JSONObject) pollRequest.second;

                final ServerResponse response =
                    new ServerResponse(controller.activity, responseJSON);

                // A stop action clears running without breaking, so this response is still
                // delivered below and the loop ends at the next while check.
                for (Action a : response.actions)
                    {
                    if (a.type.equals("chatPollingStop"))
                        {
                        running = false;
                        stopSelf();
                        }
                    }

                DebugLog
                    .info(ChatPollingService.this,
                        " response success, received " + response.fields.size() + " fields");

                // Any received field resets the no-response clock; an empty response starts it if
                // needed and updates the elapsed time, so consecutive empty answers add up toward
                // the timeout.
                if (response.fields.size() > 0)
                    {
                    noResponseSince = -1;
                    elapsedNoResponse = -1;
                    }
                else
                    {
                    if (noResponseSince == -1)
                        {
                        noResponseSince = System.currentTimeMillis();
                        }
                    elapsedNoResponse = System.currentTimeMillis() - noResponseSince;
                    }

                if (controller != null)
                    {
                    controller.activity.getHandler()
                        .post(new Runnable()
                        {
                        @Override
                        public void run()
                            {
                            if (ChatPollingService.controller == controller) controller.onResponse(response);
                            }
                        });
                    }
                }
            else
                {
                DebugLog
                    .error(ChatPollingService.this, " response FAILED: " + pollRequest.second);

                // Failures also count toward the no-response timeout, and only failed passes
                // pause; a successful pass goes straight on to the next request.
                if (noResponseSince == -1)
                    {
                    noResponseSince = System.currentTimeMillis();
                    }
                try
                    {
                    Thread.sleep(noConnectionWait * 1000);
                    }
                catch (Exception e) { }

                elapsedNoResponse = System.currentTimeMillis() - noResponseSince;
                }

            DebugLog
                .info(ChatPollingService.this, " elapsedNoResponse: " + elapsedNoResponse);

            // With the default of 300 s, five minutes of only empty or failed responses ends the
            // chat with the no-response message.
            if (elapsedNoResponse != -1 && elapsedNoResponse > noResponseTimeout * 1000)
                {
                if (controller != null)
                    {
                    controller.activity.getHandler()
                        .post(new Runnable()
                        {
                        @Override
                        public void run()
                            {
                            if (ChatPollingService.controller == controller) controller.showNoResponseMessage();
                            }
                        });
                    }
                running = false;
                stopSelf();
                break;
                }
            }
        }

    @Override public void onDestroy()
        {
        super.onDestroy();
        DebugLog.info(ChatPollingService.this, " chat polling service stopped");
        // The loop notices at its next while check, or right after an in-flight request returns.
        running = false;
        }

    @Override public IBinder onBind(Intent intent)
        {
        return null;
        }

    @Override public void onCreate()
        {
        // no-op, as it is taken care of through onStartCommand
        }

    /**
     * A null intent or unparseable JSON returns START_NOT_STICKY without starting the loop.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId)
        {
        if (intent == null)
            {
            return START_NOT_STICKY;
            }
        String args = intent.getStringExtra(INTENT_KEY);

        JSONObject params = null;
        try
            {
            params = new JSONObject(args);
            }
        catch (JSONException e)
            { }

        if (params == null)
            {
            return START_NOT_STICKY;
            }

        this.noConnectionWait = params.optInt("interval_no_connection_wait", 15);
        this.noResponseTimeout = params.optInt("interval_no_response_timeout", 60 * 5);

        this.noConnectionTimeout = params.optInt("interval_no_connection_timeout", 3 * 60);

        // Goes foreground with notification id 3, the same id JWTRefreshService uses; the
        // notification text comes from the config and may be null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
            Notification notification = AppUtils.buildNotification(
                getApplicationContext(),
                "NOTIFICATION_CHANNEL_ID_USER_SESSION",
                params.optString("notification_chat_in_progress", null));
            this.startForeground(3, notification);
            }

        this.action = ScreenParser.parseAction(params.optJSONObject("action"));

        DebugLog
            .info(ChatPollingService.this, " chat polling service started, action: " + action);

        try
            {
            pollingThread.start();
            }
        catch (IllegalThreadStateException e)
            {
            DebugLog.error(ChatPollingService.this, " worker thread already started. ");
            }

        // START_STICKY lets the system recreate the service after it is killed; the recreated call
        // gets a null intent and returns early above.
        return START_STICKY;
        }
    }
