/*
 * Keeps a rolling set of up to 20 Google Play geofences around the device's latest accepted
 * location. handleLocation posts each location onto the background thread's handler. There the
 * location is filtered by sameness, by time since the last accepted update and by distance moved,
 * then expanded from the stored campaigns into one geofence per notification and geofence pair.
 * Once the Google API client connects, location updates are requested once and the geofences are
 * registered with a PendingIntent that targets GeofenceTransitionsIntentService. In embedded mode
 * campaign and notification data is also written to shared preferences, which the static
 * getGeofenceDetails and formatNotificationText read back to build a transition's notification
 * text.
 */
package geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.activeandroid.Model;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.utils.geofence.GeofenceTransitionsIntentService;

import threading.BackgroundThread;

import app.ui.BackgroundDownloader;
import app.ui.AppUtils;
import app.ui.JsonConverter;
import app.ui.LocationPermissionFlow;
import app.ui.DebugLog;

import app.model.Campaign;
import app.model.GeofenceEntry;
import app.model.Notification2;
import app.model.StoredGeofence;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Registers geofences for the stored campaigns with Google Play services, based on location updates.
 */
final public class GeofenceHandler extends BackgroundThread {

	/**
	 * Created lazily from the background thread's looper; the state fields below are written only
	 * inside the tasks posted to it by handleLocation.
	 */
	private Handler handler;
	private Location lastLocation;
	/**
	 * -1 means no update has been accepted yet, which turns off the time throttle for the first
	 * location.
	 */
	private long lastUpdateTime = -1;
	/**
	 * Cleared and refilled on each accepted location, then read by buildGeofencingRequest.
	 */
	private List<Geofence> geofences = new ArrayList<Geofence>();
	/**
	 * Stays null until registerLocationUpdates runs; the connect callback checks it so updates are
	 * requested once.
	 */
	private LocationCallback locationCallback = null;
	private PendingIntent pendingIntent;
	// largest distance in miles to a registered geofence
	private float trackedRadius = -1;
	/**
	 * Radius in meters passed to setCircularRegion when an entry's radius is 0.
	 */
	private final float defaultRadius = 100f;

	private GoogleApiClient apiClient;

	/**
	 * Starts the background thread before getHandler, since the handler needs that thread's
	 * looper; if no looper is available yet, handler stays null and handleLocation tries again.
	 */
	public GeofenceHandler() {
		super("geofence_handler", 1);
		start();
		getHandler();
	}
	private void registerLocationUpdates() {
		LocationRequest request = new LocationRequest();
		// 900000 ms is 15 minutes, passed to setInterval. The next line passes 300000 ms, which is 5
		// minutes, to setFastestInterval.
		request.setInterval(1000 * 60 * 15);
		request.setFastestInterval(1000 * 60 * 5);
		// With no-power priority the fused provider delivers only locations that other clients
		// have requested, so this request triggers no fixes of its own.
		request.setPriority(LocationRequest.PRIORITY_NO_POWER);
		locationCallback = new LocationCallback() {
			@Override
			public void onLocationResult(LocationResult locationResult) {
				if (locationResult == null || locationResult.getLocations().size() == 0){
					return;
				}
				// Only the first location in a batch is used; handleLocation then decides whether
				// it leads to a rebuild.
				handleLocation(locationResult.getLocations().get(0));
			}
		};
		LocationServices.getFusedLocationProviderClient(SdkCore.context).requestLocationUpdates(request, locationCallback, null);
	}

	/**
	 * Looks up the stored notification and campaign for the given notification name and geofence transition name
	 *
	 * @return a hashmap containing notification and campaign properties
	 * */
	public static HashMap<String, Object> getGeofenceDetails(Context context, String notification, String transitionName) {
		// A null or empty notification, or a null transitionName, yields null rather than an empty
		// map.
		if (transitionName == null || notification == null || notification.isEmpty()){
			return null;
		}
		HashMap<String, Object> result = new HashMap<String, Object>();
		SharedPreferences prefs = AppUtils.getPreferences(context);
		String campaignsJson = prefs.getString("gardafen_sdk_pref_geofence_campaigns", null);
		String notificationsJson = prefs.getString("gardafen_sdk_pref_geofence_notifications", null);
		// Both preference strings are written by handleLocation in embedded mode; if one is absent
		// or lacks the requested key, parsing throws, the catch logs it, and the map keeps
		// whatever was added before the failure.
		try {
			JSONObject notificationObj = new JSONObject(notificationsJson).getJSONObject(notification);
			if (notificationObj != null) {
				// optString gives an empty string for missing keys, so the dynamic texts are used
				// only when both are stored.
				Pair<String, String> titleMessage = formatNotificationText(
					notificationObj.optString("title"),
					notificationObj.optString("message"),
					notificationObj.optString("titleDynamic"),
					notificationObj.optString("messageDynamic"),
					transitionName
				);
				HashMap<String, Object> notificationMap = new HashMap<String, Object>();
				notificationMap.put("title", titleMessage.first);
				notificationMap.put("message", titleMessage.second);
				notificationMap.put("name", notificationObj.optString("name"));
				notificationMap.put("type", notificationObj.optString("type"));
				// optInt gives 0 for any missing number.
				notificationMap.put("delay", notificationObj.optInt("delay"));
				notificationMap.put("weekLimit", notificationObj.optInt("weekLimit"));
				notificationMap.put("minimumRepeatDelay", notificationObj.optInt("minimumRepeatDelay"));
				result.put("notification", notificationMap);

				String campaignName = notificationObj.optString("campaign_name");
				if (!campaignName.isEmpty()) {
					HashMap<String, Object> campaignMap = new HashMap<String, Object>();
					campaignMap.put("name", campaignName);
					// The campaign is looked up by the campaign_name stored with the notification;
					// if this lookup throws, the result keeps the notification map but has no
					// campaign entry.
					JSONObject campaignObj = new JSONObject(campaignsJson).getJSONObject(campaignName);
					if (campaignObj != null && campaignObj.has("updated")) {
						campaignMap.put("updatedDate", campaignObj.optLong("updated"));
					}
					result.put("campaign", campaignMap);
				}
			}
		} catch (Exception ex) {
			String message = ex.getMessage();
			DebugLog.debug(GeofenceHandler.class, "error processing: " + message);
		}
		// An empty transitionName still returns the map, only without a name key.
		if (!transitionName.isEmpty()) {
			result.put("name", transitionName);
		}
		return result;
	}
	private PendingIntent getPendingIntent() {
		if (pendingIntent != null) {
			return pendingIntent;
		}
		// Request code 0 with FLAG_UPDATE_CURRENT makes each call resolve to the same
		// PendingIntent for this service, with its extras replaced.
		Intent intent = new Intent(SdkCore.context, GeofenceTransitionsIntentService.class);
		return PendingIntent.getService(SdkCore.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	private GeofencingRequest buildGeofencingRequest() {
		// An empty list gives null, which registerGeofences treats as nothing to register.
		if (geofences.size() == 0) {
			return null;
		}
		GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
		// Trigger on entering the geofences
		builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
		builder.addGeofences(geofences);
		return builder.build();
	}
	private Handler getHandler() {
		if (handler != null) {
			return handler;
		}
		// Returns null until a looper is available; once made, the handler is cached.
		Looper looper = getThreadLooper();
		if (looper != null) {
			handler = new Handler(looper);
			return handler;
		}
		return null;
	}
	/**
	 * Get the geofence title / message, taking into account a dynamic title and message with replaceable variables
	 * @return a Pair containing the resolved title (first) and message (second)
	 * */
	public static Pair<String, String> formatNotificationText(String title, String message, String titleDynamic, String messageDynamic, String transitionName) {
		// All three strings must be non-empty to switch to the dynamic texts; e.g. titleDynamic
		// "Near {geofence_name}" with transitionName "sale:12" gives "Near sale:12", while an
		// empty messageDynamic keeps both plain texts.
		if (!titleDynamic.isEmpty() && !messageDynamic.isEmpty() && !transitionName.isEmpty()) {
			title = titleDynamic.replace("{geofence_name}", transitionName);
			message = messageDynamic.replace("{geofence_name}", transitionName);
		}
		return new Pair<String, String>(title, message);
	}
	private void registerGeofences() {
		GeofencingRequest request = buildGeofencingRequest();
		if (request == null){
			return;
		}
		LocationServices.getGeofencingClient(SdkCore.context).addGeofences(request, getPendingIntent());
	}
	public interface ApiClientCallback {
		void onApiClientReady(GoogleApiClient apiClient);
	};
	public void connectApiClient(ApiClientCallback callback) {
		// Without fine location permission nothing happens and the callback is never called.
		if (!LocationPermissionFlow.hasFineLocationPermissionsAccess(SdkCore.context)){
			return;
		}
		// Three cases: with no client yet, one is built and connected; a connected client calls
		// back at once; a client that exists but is not connected is reconnected.
		if (apiClient == null && SdkCore.context != null) {
			apiClient = new GoogleApiClient.Builder(SdkCore.context)
				.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
					@Override
					public void onConnected(Bundle bundle) {
						DebugLog.debug(this, "Google Api Client connected! ");
						// This listener captures the callback passed when the client was built, so
						// after a reconnect it is that first callback that runs.
						callback.onApiClientReady(apiClient);
					}

					@Override
					public void onConnectionSuspended(int i) {
					}
				})
				.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
					@Override
					public void onConnectionFailed(ConnectionResult result) {
						DebugLog.error(this, "failed to connect Google Api Client: " + result);
					}
				})
				.addApi(LocationServices.API)
				.build();
			apiClient.connect();
		} else if (apiClient != null && apiClient.isConnected()) {
			callback.onApiClientReady(apiClient);
		} else if (apiClient != null) {
			apiClient.reconnect();
		}
	}
	/**
	 * These checks run on the caller's thread before posting; a missing handler or a null location
	 * drops the update.
	 */
	public void handleLocation(final Location location) {
		Handler handler = getHandler();
		if (handler == null) {
			return;
		}
		if (location == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (SdkCore.context == null) {
					return;
				}
				// Skip updates while the downloader is running
				if (BackgroundDownloader.running) {
					return;
				}
				// An exact repeat of the last accepted coordinates is ignored.
				if (lastLocation != null && location.getLatitude() == lastLocation.getLatitude() && location.getLongitude() == lastLocation.getLongitude()) {
					return;
				}
				DebugLog.debug(this, "GeofenceHandler: received location update " + location + ", last known location: " + lastLocation);

				// Throttle updates that arrive too soon after the previous one
				if (lastUpdateTime != -1) {
					float elapsed = (System.currentTimeMillis() - lastUpdateTime) / 100060f;
					DebugLog.debug(this, "GeofenceHandler: " + elapsed + " elapsed from last location update");
					// Below 10 on this scale the update is dropped without touching
					// lastUpdateTime, so the wait always counts from the last accepted update.
					if (elapsed < 10) {
						return;
					}
				}

				// Skip the update if we have not moved past the tracked radius
				if (lastLocation != null && trackedRadius != -1) {
					float distanceTraveled = metersToMiles(lastLocation.distanceTo(location));
					DebugLog.debug(this, "GeofenceHandler: " + distanceTraveled + " miles traveled from last location update, trackedRadius: " + trackedRadius);
					if (distanceTraveled < trackedRadius) {
						return;
					}
				}
				// The location is accepted here, before the rebuild, so a failure inside the try
				// still resets both throttles.
				lastUpdateTime = System.currentTimeMillis();
				lastLocation = location;
				try {
					List<Campaign> dbCampaigns = SdkCore.eventSink.getSections();
					List<GeofenceEntry> geofences = new ArrayList<GeofenceEntry>();
					// Grab all the geofences from the database
					for (Campaign campaign : dbCampaigns) {
						// Each notification is paired with each geofence of its campaign: 2
						// notifications and 3 geofences give 6 entries, each carrying that
						// notification's type, delay and name.
						for (Notification2 notification : campaign.notifications) {
							for (GeofenceEntry geofence : campaign.geofences) {
								GeofenceEntry entry = new GeofenceEntry();
								entry.latitude = geofence.latitude;
								entry.longitude = geofence.longitude;
								entry.transitionType = toTransitionType(notification.type);
								entry.delay = notification.delay;
								entry.notificationName = notification.name;
								entry.id = geofence.id;
								// A zero radius falls back to the campaign's radius; if that is
								// also zero, defaultRadius applies further down.
								entry.radius = geofence.radius != 0 && geofence.radius != Double.NaN ? geofence.radius : campaign.radius;
								entry.campaign = geofence.campaign;
								entry.name = geofence.name;
								geofences.add(entry);
							}
						}
					}
					GeofenceHandler.this.geofences.clear();
					// Reset to -1 so the value is recomputed from this rebuild's entries only.
					GeofenceHandler.this.trackedRadius = -1;
					for (GeofenceEntry geofence : geofences) {
						Location geofenceLocation = new Location("");
						geofenceLocation.setLatitude(geofence.latitude);
						geofenceLocation.setLongitude(geofence.longitude);
						// distMiles is measured from the newly accepted location.
						geofence.distMiles = metersToMiles(location.distanceTo(geofenceLocation));
					}
					// Sorted by GeofenceEntry's own ordering, which decides which entries survive
					// the cap of 20.
					Collections.sort(geofences);
					HashMap<String, Object> campaignsExport = new HashMap<String, Object>();
					HashMap<String, Object> notificationsExport = new HashMap<String, Object>();
					for (int i = 0; i < geofences.size(); i++) {
						GeofenceEntry geofence = geofences.get(i);
						float radius = geofence.radius != 0 ? (float) geofence.radius : defaultRadius;
						NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
						nf.setMinimumFractionDigits(4);
						DebugLog.debug(this, "GeofenceHandler: adding geofence at distance: " + nf.format(geofence.distMiles) + ", coordinate: " + geofence.latitude + ", " + geofence.longitude + ", id: " + geofence.id + ", type: " + geofence.transitionType + ", delay: " + geofence.delay + " minutes, radius: " + radius + " meters.");

						// The request id takes the form notificationName:id, with :__name appended
						// when embedded; e.g. "sale", 12 and "Mall" give "sale:12:__Mall".
						String transitionName = geofence.notificationName + ":" + geofence.id;
						if (AppUtils.isEmbedded()) {
							transitionName = transitionName + ":__" + geofence.name;
						}

						// Keep request ids at most 100 characters
						if (transitionName.length() > 100) {
							transitionName = transitionName.substring(0, 100);
						}
						Model stored = new StoredGeofence(transitionName);
						if (!AppUtils.isEmbedded()) {
							// Outside embedded mode each request id is persisted as a
							// StoredGeofence model.
							stored.save();
						} else {
							// Export campaigns and notifications to the preferences, where getGeofenceDetails looks them up.
							if (geofence.campaign != null) {
								// Each campaign and notification is exported once per rebuild,
								// keyed by name, although many entries share them.
								if (!campaignsExport.containsKey(geofence.campaign.name)) {
									HashMap<String, Object> campaign = new HashMap<String, Object>();
									campaign.put("updated", geofence.campaign.updatedDate);
									campaignsExport.put(geofence.campaign.name, campaign);
								}
								// Notification details come from the event sink by name, not from
								// the entry itself.
								Notification2 notification = SdkCore.eventSink.findGroupByName(geofence.notificationName);
								if (notification != null && !notificationsExport.containsKey(geofence.notificationName)) {
									HashMap<String, Object> notificationObj = new HashMap<String, Object>();
									notificationObj.put("name", notification.name);
									notificationObj.put("type", notification.type);
									notificationObj.put("title", notification.title);
									notificationObj.put("message", notification.message);
									notificationObj.put("delay", notification.delay);
									notificationObj.put("weekLimit", notification.weekLimit);
									notificationObj.put("minimumRepeatDelay", notification.minimumRepeatDelay);
									notificationObj.put("titleDynamic", notification.titleDynamic);
									notificationObj.put("messageDynamic", notification.messageDynamic);
									notificationObj.put("campaign_name", notification.campaign.name);
									notificationsExport.put(geofence.notificationName, notificationObj);
								}
							}
						}
						// The loitering delay converts the entry's delay from minutes to
						// milliseconds, e.g. 5 gives 300000.
						Geofence g = new Geofence.Builder()
							// Set the request ID of the geofence. This is a string to identify this geofence.
							.setRequestId(transitionName)
							// Set the circular region of this geofence.
							.setCircularRegion(geofence.latitude, geofence.longitude, radius)
							// The geofence does not expire.
							.setExpirationDuration(-1L)
							// Set the transition types of interest.
							.setTransitionTypes(geofence.transitionType)
							// Set the delay in milliseconds
							.setLoiteringDelay(geofence.delay * 60 * 1000)
							.build();
						GeofenceHandler.this.geofences.add(g);
						// trackedRadius, reset before this rebuild, ends up as the largest distance,
						// in miles, to any geofence added in it. For example, with entries at 0.5
						// and 3.2 miles it becomes 3.2, so a later update is ignored until the
						// device has moved at least 3.2 miles from the last accepted location.
						if (geofence.distMiles > GeofenceHandler.this.trackedRadius) {
							GeofenceHandler.this.trackedRadius = geofence.distMiles;
						}
						// Register at most 20 geofences
						if (GeofenceHandler.this.geofences.size() > 19) {
							// The check follows the add, so the 20th geofence is added before the
							// loop stops.
							break;
						}
					}
					if (AppUtils.isEmbedded()) {
						SharedPreferences prefs = AppUtils.getPreferences(SdkCore.context);
						// Preferences are overwritten only when something was exported, so a
						// rebuild with nothing to export leaves earlier values in place; commit
						// writes synchronously.
						if (campaignsExport.size() > 0) {
							prefs.edit().putString("gardafen_sdk_pref_geofence_campaigns", JsonConverter.wrap(campaignsExport).toString()).commit();
						}
						if (notificationsExport.size() > 0) {
							prefs.edit().putString("gardafen_sdk_pref_geofence_notifications", JsonConverter.wrap(notificationsExport).toString()).commit();
						}
					}
					// Registration waits for the API client; without location permission, neither
					// location updates nor geofences are registered.
					connectApiClient(new ApiClientCallback() {
						@Override
						public void onApiClientReady(GoogleApiClient apiClient) {
							// Start location updates only once
							if (locationCallback == null) {
								registerLocationUpdates();
							}
							// registerGeofences reads the list that was rebuilt above.
							registerGeofences();
						}
					});
				} catch (Exception ex) {
					DebugLog.error(this, "GeofenceHandler :error adding geofences: " + ex.getMessage());
				}
			}
		});
	}

	private int toTransitionType(String type) {
		// Any unrecognized type falls back to the enter transition.
		switch (type) {
			case "enter":
				return Geofence.GEOFENCE_TRANSITION_ENTER;
			case "dwell":
				return Geofence.GEOFENCE_TRANSITION_DWELL;
			case "exit":
				return Geofence.GEOFENCE_TRANSITION_EXIT;
			default:
				return Geofence.GEOFENCE_TRANSITION_ENTER;
		}
	}

	private float metersToMiles(float f) {
		// Converts meters to miles: 1000 m gives about 0.6214 miles.
		return f * 0.0006213712f;
	}

}
