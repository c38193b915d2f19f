/*
 * Stores a campaign with one enter notification and one place, signs in, then feeds the device's
 * location until a geofence for that notification and place is stored. With the activity paused
 * and stopped, it starts the transition service twice, each time with an intent shaped as Play
 * services send one. The first entry must post the campaign's notification with the place's name
 * filled in. The second, sent right after, must post nothing.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.test.platform.app.InstrumentationRegistry;

import app.model.Campaign;
import app.model.GeofenceEntry;
import app.model.Notification2;
import app.model.StoredGeofence;
import com.activeandroid.query.Select;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.utils.geofence.GeofenceTransitionsIntentService;
import com.google.android.gms.location.Geofence;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Geofences: the stored campaigns' places are registered when the device reports its location;
 * entering one with the app behind posts the campaign's notification, once within its repeat
 * delay.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
    private final AppHarness app = new AppHarness();
    /**
     * The application context, used for the notification manager and the service intent.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void enteringAStoredCampaignsPlacePostsItsNotification() throws Exception {
        // A campaign the app has stored: a notification shown on entering its place.
        Campaign campaign = new Campaign();
        campaign.name = "Pharmacy pickups";
        // The fence built in enter() is given the same 150 metre radius.
        campaign.radius = 150;
        campaign.save();
        Notification2 reminder = new Notification2();
        reminder.name = "pickupReminder";
        reminder.type = "enter";
        // {geofence_name} is filled in with the place's name, as the asserts below expect.
        reminder.titleDynamic = "Near {geofence_name}";
        reminder.messageDynamic = "Your prescription is ready at {geofence_name}";
        reminder.weekLimit = 3;
        // The second entry comes at once, well inside this delay.
        reminder.minimumRepeatDelay = 3600;
        reminder.campaign = campaign;
        reminder.save();
        GeofenceEntry place = new GeofenceEntry();
        place.id = "store-7";
        place.name = "Main St Pharmacy";
        place.latitude = 41.8781;
        place.longitude = -87.6298;
        place.campaign = campaign;
        place.save();

        Member.signIn(app);
        // The device reports where it is, again every while (a fix before the geofence handler
        // is ready is dropped).
        Location here = new Location("fused");
        here.setLatitude(41.88);
        here.setLongitude(-87.63);
        // Polls until a StoredGeofence row exists, reporting the location on each poll.
        app.waitFor("the geofence registration", () -> {
            SdkCore.listener.updateLocation(here);
            return new Select().from(StoredGeofence.class).exists();
        });
        StoredGeofence registered = new Select().from(StoredGeofence.class).executeSingle();
        // The request id joins the notification's name and the place's id with a colon.
        assertEquals("pickupReminder:store-7", registered.requestId);

        // With the app behind, Play services report that the device entered the place.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(app.activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(app.activity);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        enter(registered.requestId, place);
        app.waitFor("the campaign's notification", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
        // Checks that the only expected notification has its title and text filled in.
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Near Main St Pharmacy", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your prescription is ready at Main St Pharmacy", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Entering again within the repeat delay posts nothing.
        notifications.cancelAll();
        ServiceController<GeofenceTransitionsIntentService> again = enter(registered.requestId, place);
        // The service stopping itself marks the transition as handled, so the empty check below is
        // not made too early.
        app.waitFor("the second transition handled", () -> shadowOf(again.get()).isStoppedBySelf());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    /** Delivers a transition as Play services do: the triggering geofences, parcelled. */
    private ServiceController<GeofenceTransitionsIntentService> enter(String requestId, GeofenceEntry place) {
        // The fence carries the stored request id and the place's centre.
        Geofence fence = new Geofence.Builder().setRequestId(requestId)
                .setCircularRegion(place.latitude, place.longitude, 150)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build();
        // The fence is written to a parcel and its bytes are kept, which is the form the geofence
        // list extra takes here.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) fence).writeToParcel(parcel, 0);
        ArrayList<byte[]> fences = new ArrayList<>();
        fences.add(parcel.marshall());
        parcel.recycle();
        Intent transition = new Intent(context, GeofenceTransitionsIntentService.class)
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences);
        // Creates the service and delivers the intent once, with flags 0 and start id 1; the
        // controller is returned so a caller can check whether the service stopped.
        return Robolectric.buildService(GeofenceTransitionsIntentService.class, transition).create().startCommand(0, 1);
    }
}
