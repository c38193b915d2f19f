/*
 * Turns a geofence transition into either an embedded-mode callback and broadcast or a
 * rate-limited campaign notification. onHandleIntent takes a request id from the first triggering
 * geofence, and resolveGeofence splits it into a campaign name plus either a location id or a
 * label, storing the results in instance fields. A limit check then decides whether a notification
 * may be shown. Limits are kept per campaign as "timestamp:lat:lon" strings, under
 * "triggered_notifications" in the campaign's serialized data. isNotificationLimitReached and
 * isWithinRepeatDelay read those strings, and recordTrigger appends one after each notification.
 */
package com.gardafen.members.sdk.utils.geofence;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Pair;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.RegistrationManager;
import com.gardafen.members.sdk.SdkCore;

import app.db.ScreenRegistry;
import app.ui.AppUtils;
import app.ui.DebugLog;

import geofence.GeofenceHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.model.Campaign;
import app.model.GeofenceEntry;
import app.model.Notification2;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import androidx.core.app.NotificationCompat;

/**
 * Handles geofence transition intents. In embedded mode it forwards the geofence details to a
 * callback and a package-scoped broadcast. Otherwise it posts a rate-limited campaign
 * notification, but only while MainActivity.isInForeground is false.
 */
public final class GeofenceTransitionsIntentService extends IntentService {

    /**
     * These fields hold the parse and lookup results from onHandleIntent and resolveGeofence; the
     * limit, notification and recording methods read them later.
     */
    private String requestId = "";
    private String geofenceName = "";
    private String geofenceLabel = "";
    private String notificationTitle = "";
    private String notificationMessage = "";
    /**
     * Stays null for three-part request ids, because only the two-part form looks up a location.
     */
    private GeofenceEntry triggerLocation = null;
    private Notification2 geofenceCampaign = null;

    public GeofenceTransitionsIntentService() {
        // The name is used for the worker thread that runs onHandleIntent.
        super("GeofenceTransitionsIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent.hasError()) {
            DebugLog.error(this, "error code: " + geofencingEvent.getErrorCode());
            return;
        }

        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
        // Fills requestId from the first geofence only. An empty list leaves it unchanged.
        parseRequestId(triggeringGeofences);

        if (requestId.isEmpty()) {
            DebugLog.error(this, "error: No request ID");
            return;
        }

        // Runtime errors end handling here, such as a too-short third part in substring(2) or a
        // null SdkCore.eventSink.
        try {
            resolveGeofence();
        } catch (Exception e) {
            DebugLog.error(this, "error: processing Request ID: " + e.getMessage());
            return;
        }

        DebugLog.info(this, "received " + triggeringGeofences.size() + " geofence events, transition type: " + geofenceTransition + ", notification: " + requestId);

        // A null campaign counts as reached, so a non-embedded notification needs a resolved
        // campaign.
        if (!AppUtils.isEmbedded() && isNotificationLimitReached(geofenceCampaign, triggerLocation)) {
            DebugLog.warn(this, "limit reached for geofence notification");
            return;
        }

        if (AppUtils.isEmbedded()) {
            // Embedded mode skips the limit check and the trigger records entirely.
            HashMap<String, Object> payload =
                    GeofenceHandler.getGeofenceDetails(getApplicationContext(), geofenceName, geofenceLabel);

            if (RegistrationManager.getHashMapCallback() != null) {
                RegistrationManager.getHashMapCallback().onResult(payload);
            }

            Intent broadcastIntent = new Intent("gardafen.intent.action.GEOFENCE_EVENT");
            if (payload != null) {
                broadcastIntent.putExtra("gardafen_intent_geofence_payload", payload);
            }

            // Limits delivery of the broadcast to this app's own package.
            broadcastIntent.setPackage(getPackageName());
            sendBroadcast(broadcastIntent);

        } else if (!MainActivity.isInForeground) {
            showGeofenceNotification();
        }
    }

    /**
     * Returns true to suppress the notification. With weekLimit 3, two records from the last week
     * go on to the repeat-delay check, while three records block it.
     */
    private boolean isNotificationLimitReached(Notification2 campaign, GeofenceEntry trigger) {
        if (campaign == null || campaign.campaign == null) {
            return true;
        }

        // Reloads the data map from the stored bytes each time, so it reflects the last
        // saveCampaignData.
        campaign.campaign.setData(ScreenRegistry.deserializeBundle(campaign.campaign.dbData));
        Object triggerObject = campaign.campaign.getData().get("triggered_notifications");
        if (triggerObject instanceof HashMap) {
            HashMap<String, Object> triggerMap = (HashMap) triggerObject;
            Object listObject = triggerMap.get(campaign.name);
            if (listObject != null) {
                ArrayList<String> triggerList = (ArrayList<String>) listObject;
                if (triggerList.size() > 0) {
                    for (int i = 0; i < triggerList.size(); i++) {
                        // Part 0 of each record is the epoch-millisecond timestamp written by
                        // recordTrigger.
                        long timestamp = Long.parseLong(triggerList.get(i).split(":")[0]);
                        // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, one week.
                        if ((System.currentTimeMillis() - (7L * 24L * 60L * 60L * 1000L)) > timestamp) {
                            // remove stale weekly timestamp
                            triggerList.remove(i);
                            // Steps back so the element that moved into slot i after the removal
                            // is still checked.
                            i--;
                        }
                    }

                    if (triggerList.size() < campaign.weekLimit) {
                        return isWithinRepeatDelay(triggerList, campaign.minimumRepeatDelay, trigger);

                    } else {
                        return true;
                    }
                }
            }
        }

        // no trigger records
        return false;
    }

    /**
     * minimumRepeatDelay is in seconds, since the elapsed time is divided by 1000. A record 90 s
     * old at the same point with a minimum of 300 returns true.
     */
    private boolean isWithinRepeatDelay(ArrayList<String> triggerList, int minimumRepeatDelay, GeofenceEntry trigger) {
        if (trigger == null) {
            return true;
        }

        if (minimumRepeatDelay == 0) {
            // no limit set
            return false;
        }

        for (int i = 0; i < triggerList.size(); i++) {
            String[] record = triggerList.get(i).split(":");
            double recordLatitude = Double.parseDouble(record[1]);
            double recordLongitude = Double.parseDouble(record[2]);
            // Only records with exactly the same coordinates as the current entry count toward the
            // repeat delay.
            if (recordLatitude == trigger.latitude && recordLongitude == trigger.longitude) {
                long recordTimeStamp = Long.parseLong(record[0]);
                long repeatDelay = (System.currentTimeMillis() - recordTimeStamp) / 1000;
                if (repeatDelay < minimumRepeatDelay) {
                    return true;
                }
            }
        }

        // no recent trigger at this location
        return false;
    }

    private void showGeofenceNotification() {
        try {
            // Appended to the logged screen name and passed as the notification's label extra.
            String geofenceDescriptor = "<" + triggerLocation.latitude + "," + triggerLocation.longitude + ">";
            if (SdkCore.listener != null) {
                SdkCore.listener.logScreen("notifications/geofence/" + geofenceName + geofenceDescriptor);
                SdkCore.flushTracker();
            }

            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext())
                            .setSmallIcon(SdkCore.listener.getNotificationIcon())
                            .setContentText(notificationMessage)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(notificationMessage))
                            .setContentTitle(notificationTitle);

            // Channel ids exist only from API 26 (O) on, so older versions skip the call.
            int currentApiVersion = Build.VERSION.SDK_INT;
            notificationBuilder.setCategory(Notification.CATEGORY_ALARM);
            if (currentApiVersion >= Build.VERSION_CODES.O) {
                notificationBuilder.setChannelId("NOTIFICATION_CHANNEL_ID_GENERAL");
            }

            // Creates an explicit intent for an Activity in your app
            Intent resultIntent = new Intent();
            resultIntent.setClass(getApplicationContext(),
                    Class.forName("com.gardafen.members.AppMainActivity"));
            resultIntent.putExtra("intent_geofence_notification_name", geofenceName);
            resultIntent.putExtra("intent_geofence_label", geofenceDescriptor);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras with the latest geofence.
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(
                            getApplicationContext(),
                            0,
                            resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilder.setContentIntent(resultPendingIntent);
            if (SdkCore.listener != null) {
                SdkCore.listener.logScreen("notifications/geofence/" + geofenceName + geofenceDescriptor);
                SdkCore.flushTracker();
            }

            Notification notification = notificationBuilder.build();
            NotificationManager notificationManager =
                    (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            // Id 1 is also used by WaitingRoomPollingService, so either notification replaces the
            // other.
            notificationManager.notify(1, notification);
            // Runs only after a successful notify; any exception above skips the record, so that
            // trigger does not count toward the limits.
            recordTrigger(geofenceCampaign, triggerLocation);

        } catch (Exception e) {
            // Errors are logged, not rethrown, so onHandleIntent returns normally.
            DebugLog.error(this, "error displaying notification: " + e.getMessage());
        }
    }

    private void parseRequestId(List<Geofence> list) {
        // the request id is read from the first geofence's string form
        for (Geofence geofence : list) {
            // "CIRCLE id:" is 10 characters long, so start points just past it. For "CIRCLE
            // id:Promo:17 transitions:…" the result is "Promo:17".
            int start = geofence.toString().indexOf("CIRCLE id:") + 10;
            int end = geofence.toString().indexOf(" transitions:");
            requestId = geofence.toString().substring(start, end);
            break;
        }
    }

    private void resolveGeofence() throws Exception {
        // "name:locId" looks up a location and a campaign, while a three-part id only sets
        // geofenceName and geofenceLabel.
        String[] components = requestId.split(":");
        if (components.length > 1) {
            String triggerLocationId = components[1];
            geofenceName = components[0];
            if (AppUtils.countOccurrences(requestId, ":") > 1) {
                // Drops the first two characters of the third part, e.g. "abShop" gives the label
                // "Shop".
                geofenceLabel = components[2].substring(2);
            } else {
                // The second part is the location id in SdkCore.eventSink. No match leaves the
                // campaign, title and message unset.
                triggerLocation = SdkCore.eventSink.findItemById(triggerLocationId);
                if (triggerLocation == null) {
                    // no location found in db
                    return;
                }

                if (geofenceName == null || geofenceName.isEmpty()) {
                    return;
                }

                // The location name becomes the label that formatNotificationText may insert into
                // the text.
                geofenceLabel = triggerLocation.name;
                // Looked up by the name part; without a match the limit check suppresses the
                // notification.
                geofenceCampaign = SdkCore.eventSink.findGroupByName(geofenceName);
                if (geofenceCampaign != null) {
                    Pair<String, String> resolvedText = GeofenceHandler.formatNotificationText(
                            geofenceCampaign.title, geofenceCampaign.message,
                            geofenceCampaign.titleDynamic, geofenceCampaign.messageDynamic,
                            geofenceLabel);

                    notificationTitle = resolvedText.first;
                    notificationMessage = resolvedText.second;
                }
            }
        }
    }

    private void recordTrigger(Notification2 campaign, GeofenceEntry trigger) {
        // Records only for a resolved campaign and location; otherwise nothing is written.
        if (trigger == null || campaign == null || campaign.campaign == null) {
            return;
        }

        if (SdkCore.eventSink == null) {
            return;
        }

        String timeStamp = "" + System.currentTimeMillis();
        // The record format depends on GeofenceEntry.toString producing "lat:lon".
        // isWithinRepeatDelay parses parts 1 and 2 of each record.
        String triggerRecord = timeStamp + ":" + trigger.toString();
        campaign.campaign.setData(ScreenRegistry.deserializeBundle(campaign.campaign.dbData));
        HashMap<String, Object> campaignData = campaign.campaign.getData();
        Object triggerObject = campaignData.get("triggered_notifications");
        // Appends to this campaign's list, creates the list, or creates the whole map, and saves
        // the data in each case.
        if (triggerObject instanceof HashMap) {
            HashMap<String, Object> triggerMap = (HashMap<String, Object>) triggerObject;
            // Keyed by campaign.name, the same key isNotificationLimitReached reads.
            Object listObject = triggerMap.get(campaign.name);
            if (listObject != null) {
                ((ArrayList<String>) listObject).add(triggerRecord);
                saveCampaignData(campaign.campaign, campaignData);

            } else {
                ArrayList<String> triggerList = new ArrayList<>();
                triggerList.add(triggerRecord);
                triggerMap.put(campaign.name, triggerList);
                saveCampaignData(campaign.campaign, campaignData);
            }
        } else {
            ArrayList<String> triggerList = new ArrayList<>();
            triggerList.add(triggerRecord);
            HashMap<String, Object> triggerMap = new HashMap<>();
            triggerMap.put(campaign.name, triggerList);
            campaignData.put("triggered_notifications", triggerMap);
            saveCampaignData(campaign.campaign, campaignData);
        }
    }

    private void saveCampaignData(Campaign campaign, HashMap<String, Object> data) {
        // Serializes the whole data map with eventSink.toBytes and persists it, so the next reload
        // of dbData sees the new record.
        campaign.dbData = SdkCore.eventSink.toBytes(data);
        campaign.save();
    }
}
