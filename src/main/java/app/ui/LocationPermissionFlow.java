/*
 * Runs a step-by-step location opt-in. The steps are an optional first-time tip alert, a Play
 * Services check, a location settings check with a system resolution prompt, and then the
 * fine-location permission. The flow ends in the screen's onPermissionGranted or
 * onPermissionDenied, or in onDone on several early exits. startLocationFlow must run first,
 * because it stores the onDone and screen that every later step reads. Separately,
 * requestCurrentLocation and requestLocation fetch a fix, cache it in lastLocation and pass it to
 * SdkCore.listener and the screen, while autoEnableLocation only checks settings. Results of
 * system prompts come back through listeners registered on MainActivity.
 */
package app.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Task;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import app.chat.BaseScreen;

import java.util.ArrayList;

/**
 * Holds the state of one flow at a time; each new startLocationFlow call overwrites the stored
 * onDone and screen.
 */
public class LocationPermissionFlow
{
    /**
     * Shows the alerts, owns the permission and activity-result listeners, and carries the
     * awaitingPermission and locationFlowActive flags that this class toggles.
     */
    private MainActivity activity;
    private FusedLocationProviderClient locationClient;
    /**
     * The most recent fix from any fetch path; it stays null until one succeeds.
     */
    private Location lastLocation;
    /**
     * onDone and screen are set only by startLocationFlow, so the later steps that run onDone or
     * call the screen depend on that call having happened.
     */
    private Runnable onDone;
    private BaseScreen screen;
    /**
     * Kept in a field so that onPause can close the Play Services error dialog.
     */
    private Dialog playServicesDialog;
    /**
     * Runs the location timeout. removeCallbacksAndMessages(null) on it clears every timeout that
     * is still pending.
     */
    private Handler handler;
    /**
     * Title of the first-time alert, compared in onPause so that only this flow's alert gets
     * dismissed.
     */
    private String alertTitle;
    private final int locationTimeoutMillis;

    /**
     * Must be constructed on a thread that has a Looper, because the no-argument Handler
     * constructor binds to the current thread's Looper.
     */
    public LocationPermissionFlow(MainActivity activity)
    {
        this.locationTimeoutMillis = 5000;
        this.activity = activity;
        this.handler = new Handler();
        this.locationClient = LocationServices.getFusedLocationProviderClient(this.activity);
    }

    public void onPause()
    {
        // The alert is dismissed only when the activity is showing one whose title matches this
        // flow's stored title. An alert from elsewhere stays open.
        if (this.activity.isAlertShowing() && this.activity.currentAlertTitle != null && this.alertTitle != null && this.activity.currentAlertTitle.equals(this.alertTitle))
        {
            DebugLog.info(this, " activity PAUSED, dismissing location alert with title: " + this.alertTitle);
            this.activity.dismissAlert(false, true, null, false);
        }

        if (this.playServicesDialog != null && this.playServicesDialog.isShowing())
        {
            this.playServicesDialog.dismiss();
            this.playServicesDialog = null;
        }
    }

    public void onStop()
    {

    }

    public void startLocationFlow(Runnable onDone, BaseScreen screen)
    {
        this.onDone = onDone;
        this.screen = screen;

        // Release builds, and builds where the preference already records an earlier OK, skip the
        // tip alert and start at the Play Services check. For example, a debug build with no
        // stored preference shows the alert first.
        boolean releaseOrLocationAllowed = AppUtils.isRelease() || wasLocationAllowed();
        boolean shouldDisplayLocationSelectedFirstTimeAlert = releaseOrLocationAllowed == false;
        DebugLog.info(this, " step1 shouldDisplayLocationSelectedFirstTimeAlert: " + shouldDisplayLocationSelectedFirstTimeAlert);

        if (shouldDisplayLocationSelectedFirstTimeAlert)
        {
            createFirstTimeAlert();
        }
        else
        {
            checkPlayServicesStep();
        }
    }
    
    /**
     * Tries the cached last-known location first, and onLastLocation falls back to live updates
     * when that is null. Only a success listener is attached, tied to the activity's lifecycle.
     * The argument order here (failure, start, success) differs from requestLocation.
     */
    public void requestCurrentLocation(BaseScreen screen, Runnable onFailureAction, Runnable onStartAction, Runnable onSuccessAction)
    {
        this.locationClient.getLastLocation().addOnSuccessListener(this.activity, location -> onLastLocation(screen, onSuccessAction, onFailureAction, onStartAction, location));
    }
    
    public void requestLocation(BaseScreen screen, Runnable onStartAction, Runnable onSuccessAction, Runnable onFailureAction)
    {
        // onStartAction runs synchronously, before the single high-accuracy request is sent.
        // onLocationTaskComplete handles both outcomes.
        if (onStartAction != null)
        {
            onStartAction.run();
        }

        CancellationTokenSource cancellationTokenSource = new CancellationTokenSource();

        this.locationClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, cancellationTokenSource.getToken()).addOnCompleteListener(task -> onLocationTaskComplete(screen, onSuccessAction, onFailureAction, task));
    }

    public void autoEnableLocation(Runnable onSuccessAction, Runnable onFailureAction)
    {
        // The auto path runs only in a non-release build where the user earlier accepted, the fine
        // permission is held and Play Services are available. Otherwise the method returns without
        // running either callback.
        boolean isAppReadyToUseLocation = !AppUtils.isRelease() && wasLocationAllowed() && hasFineLocationPermissionsAccess(this.activity) && hasPlayServices();
        boolean shouldAutoEnableCurrentLocation = isAppReadyToUseLocation;
        DebugLog.info(this, " isAppReadyToUseLocation, shouldAutoEnableCurrentLocation: " + shouldAutoEnableCurrentLocation);

        if (shouldAutoEnableCurrentLocation)
        {
            // A zero-interval request is built only to describe the settings to check; no location
            // updates are requested here.
            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setInterval(0L);

            LocationSettingsRequest.Builder locationSettingsRequestBuilder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

            Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(this.activity).checkLocationSettings(locationSettingsRequestBuilder.build());

            // Each outcome gets a listener only when its runnable is non-null, so a null runnable
            // means that outcome is ignored.
            if (onSuccessAction != null)
            {
                task.addOnSuccessListener(response -> onSettingsSatisfied(onSuccessAction, response));
            }

            if (onFailureAction != null)
            {
                task.addOnFailureListener(ex -> onSettingsFailed(onFailureAction, ex));
            }
        }
    }

    private static void onSettingsFailed(Runnable onFailureAction, Exception ex)
    {
        // The exception is dropped, so the caller learns only that the settings check failed.
        onFailureAction.run();
    }

    private static void onSettingsSatisfied(Runnable onSuccessAction, LocationSettingsResponse response)
    {
        onSuccessAction.run();
    }

    private static void dismissDialog(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }

    // -----------------------------------------------
    // BEGIN - First time location alert
    // -----------------------------------------------

    private void createFirstTimeAlert()
    {
        // The alert gets a single "Okay" button, whose click records the opt-in and continues to
        // the Play Services check.
        ArrayList<Field2> fields = new ArrayList<>();

        Field2 field = new Field2();
        field.title = SdkCore.listener.getLocalizedString("Okay");
        field.color = "purple";
        field.clickActionListener = l ->
        {
            onAlertOkClicked(l);
        };
        fields.add(field);

        // The title is stored before the alert is shown so that onPause can recognise the alert.
        this.alertTitle = this.screen.getFirstTimeTitle();

        // The trailing runnable handed to showLocationAlert runs onDone, which ends the flow
        // without any permission step.
        this.activity.showLocationAlert(this.alertTitle, SdkCore.listener.getLocalizedString("HERE'S A TIP"), this.screen.getFirstTimeMessage(), SdkCore.listener.getLocalizedString("Not now"), fields, false, ()->
        {
            runOnDone();
        });
    }

    private void onAlertOkClicked(Field2 field)
    {
        this.activity.setFlowState(true, false);
        // The preference is written only in non-release builds, matching startLocationFlow, where
        // release builds skip the alert anyway.
        if (!AppUtils.isRelease())
        {
            SdkCore.putBooleanPref("pref_location_allowed", true);
        }
        checkPlayServicesStep();
    }

    // -----------------------------------------------
    // END - First time location alert
    // -----------------------------------------------

    @SuppressLint("NewApi")
    private void requestLocationPermissionsAccess()
    {
        // Both activity flags stay set until onPermissionResult clears them.
        this.activity.awaitingPermission = true;
        this.activity.locationFlowActive = true;
        this.activity.setPermissionResultListener((requestCode, permissions, grantResults)->
        {
            onPermissionResult(requestCode, permissions, grantResults);
        });
        // 12345 is the request code that onPermissionResult checks for.
        this.activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 12345);
    }

    private void onPermissionResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The flags are cleared before the request code is checked, so any result delivered to
        // this listener ends the pending state.
        this.activity.awaitingPermission = false;
        this.activity.locationFlowActive = false;

        if (requestCode == 12345)
        {
            // An empty grantResults, as happens when the request is interrupted, is treated as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                this.screen.onPermissionGranted();
            }
            else
            {
                this.screen.onPermissionDenied();
            }
        }
    }

    public static boolean hasFineLocationPermissionsAccess(Context context)
    {
        // Context.checkSelfPermission needs API 23. Only fine location is checked, so holding only
        // coarse location returns false.
        return (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    private boolean hasPlayServices()
    {
        GoogleApiAvailability playServicesHelper = GoogleApiAvailability.getInstance();
        // Any status other than SUCCESS, including one that asks for an update, counts as
        // unavailable.
        return (playServicesHelper != null && playServicesHelper.isGooglePlayServicesAvailable(this.activity) == ConnectionResult.SUCCESS);
    }

    private void checkPlayServicesStep()
    {
        ensurePlayServices();
    }

    private void ensurePlayServices()
    {
        boolean hasPlayServices = hasPlayServices();
        DebugLog.info(this, " step3 hasPlayServices: " + hasPlayServices);

        if (hasPlayServices)
        {
            ensureLocationSettings();
        }
        else
        {
            // onDone runs before the error dialog appears, so the caller's continuation does not
            // wait for the user to close it.
            runOnDone();
            showPlayServicesError(this.activity);
        }
    }

    private void runOnDone()
    {
        // Both runOnDone and runOnDoneAfterSettingsDenied run the onDone stored by
        // startLocationFlow.
        this.onDone.run();
    }

    private void showPlayServicesError(Activity activity)
    {
        GoogleApiAvailability playServicesHelper = GoogleApiAvailability.getInstance();

        if (playServicesHelper != null)
        {
            int statusCode = playServicesHelper.isGooglePlayServicesAvailable(activity);
            // getErrorDialog returns null for status codes the user cannot resolve, which sends
            // control to the fallback dialog below.
            this.playServicesDialog = playServicesHelper.getErrorDialog(activity, statusCode, 0);
        }

        if (this.playServicesDialog != null)
        {
            this.playServicesDialog.show();
        }
        else
        {
            // The fallback dialog has a localized title and message and an OK button that only
            // dismisses it. It goes in the same field so that onPause can close it.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(SdkCore.listener.getLocalizedString("GOOGLE PLAY SERVICES UNAVAILABLE"));
            builder.setPositiveButton(this.activity.getString(android.R.string.ok), (dialog, which) -> dismissDialog(dialog, which));
            builder.setMessage(SdkCore.listener.getLocalizedString("Google Play Services are unavailable. Please install Google Play Services and try again."));
            this.playServicesDialog = builder.create();
            this.playServicesDialog.show();
        }
    }

    private void ensureLocationSettings()
    {
        AppUtils.LocationSettingsCallback locationSettingsCallback = new AppUtils.LocationSettingsCallback()
        {
            @Override
            public void onFailure(Exception exception)
            {
                // Only a resolvable failure goes on. Any other failure returns here without
                // running onDone or calling the screen, and the flow stops at this point.
                if (exception instanceof ResolvableApiException == false) return;

                // Tracking stays off while the system resolution dialog is up. It is switched back
                // on in onActivityResult, or at once if the resolution intent cannot be sent.
                SdkCore.trackingEnabled = false;

                DebugLog.error(this, " step3 LocationSettingsResponse NOT satisfied: " + exception.getMessage());

                try
                {
                    // The listener is registered before the resolution starts so that its result
                    // reaches onActivityResult, which matches request code 357418.
                    LocationPermissionFlow.this.activity.setActivityResultListener((requestCode, resultCode, data) ->
                    {
                        onActivityResult(requestCode, resultCode, data);
                    });
                    LocationPermissionFlow.this.activity.awaitingPermission = true;
                    ResolvableApiException resolvable = (ResolvableApiException) exception;
                    resolvable.startResolutionForResult(LocationPermissionFlow.this.activity, 357418);
                }
                catch (IntentSender.SendIntentException sendEx)
                {
                    SdkCore.trackingEnabled = true;
                    runOnDoneAfterSettingsDenied();
                }
            }

            private void onActivityResult(int requestCode, int resultCode, Intent data)
            {
                SdkCore.trackingEnabled = true;

                LocationPermissionFlow.this.activity.awaitingPermission = false;
                // Any other outcome, including a different request code reaching this listener, is
                // handled as a refusal and runs onDone.
                if (requestCode == 357418 && resultCode == Activity.RESULT_OK)
                {
                    DebugLog.info(this, " step3 User ACCEPTED location setting prompt");
                    ensureLocationPermissionStep();
                }
                else
                {
                    DebugLog.error(this, " step3 User DENIED location setting prompt");
                    runOnDoneAfterSettingsDenied();
                }
            }

            @Override
            public void onSuccess(LocationSettingsResponse response)
            {
                DebugLog.info(this, " step3 LocationSettingsResponse SUCCESS!");
                ensureLocationPermissionStep();
            }
        };

        // The outcome arrives asynchronously in onSuccess or onFailure of the callback above.
        AppUtils.checkLocationSettings(this.activity, locationSettingsCallback);
    }

    private void ensureLocationPermissionStep()
    {
        ensureLocationPermission();
    }

    private void ensureLocationPermission()
    {
        // If the permission is already held, the prompt is skipped and the flow goes straight to
        // onPermissionGranted.
        boolean shouldDisplayLocationPermissionsPrompt = (hasFineLocationPermissionsAccess(this.activity) == false);
        DebugLog.info(this, " step4 shouldDisplayLocationPermissionsPrompt: " + shouldDisplayLocationPermissionsPrompt);

        if (shouldDisplayLocationPermissionsPrompt) //prompt user for app permissions
        {
            requestLocationPermissionsAccess();
        }
        else //has all permissions
        {
            this.screen.onPermissionGranted();
        }
    }

    private void runOnDoneAfterSettingsDenied()
    {
        this.onDone.run();
    }

    public Location getLastLocation()
    {
        return this.lastLocation;
    }

    private void onLocationTaskComplete(BaseScreen screen, Runnable onSuccessAction, Runnable onFailureAction, Task<Location> task)
    {
        // A successful task with a null result, which getCurrentLocation returns when no fix is
        // available, counts as a failure. The error is logged only when the task carries an
        // exception.
        Location location = task.isSuccessful() ? task.getResult() : null;

        if (task.isSuccessful() && location != null)
        {
            // Every success path uses the same order: cache the fix, pass it to SdkCore.listener,
            // then to the screen, then run onSuccessAction.
            this.lastLocation = location;
            SdkCore.listener.updateLocation(this.lastLocation);
            screen.onLocationReceived(this.lastLocation);

            if (onSuccessAction != null)
            {
                onSuccessAction.run();
            }
        }
        else
        {
            Exception ex = task.getException();

            if (ex != null)
            {
                DebugLog.debug(this, ex.getMessage());
            }

            if (onFailureAction != null)
            {
                onFailureAction.run();
            }
        }
    }

    public static boolean wasLocationAllowed()
    {
        // Reads the opt-in written by onAlertOkClicked, and returns false when nothing was ever
        // stored.
        return SdkCore.getBooleanPref("pref_location_allowed", false);
    }

    // -----------------------------------------------
    // BEGIN - Helper methods
    // -----------------------------------------------

    private void onLastLocation(BaseScreen screen, Runnable onSuccessAction, Runnable onFailureAction, Runnable onStartAction, Location location)
    {
        DebugLog.info(this, " getLastLocation: " + location);

        // A cached fix is used as-is, whatever its age.
        if (location != null)
        {
            this.lastLocation = location;
            SdkCore.listener.updateLocation(this.lastLocation);
            screen.onLocationReceived(this.lastLocation);

            if (onSuccessAction != null)
            {
                onSuccessAction.run();
            }
        }
        else
        {
            long startTime = System.currentTimeMillis();
            DebugLog.info(this, " requesting location update");

            // A zero interval asks for updates as fast as the provider allows, and the first
            // usable fix ends the request.
            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setInterval(0L);

            // Tracking stays off until a usable fix or the timeout switches it back on.
            SdkCore.trackingEnabled = false;
            LocationCallback locationCallback = new LocationCallback()
            {
                @Override
                public void onLocationResult(LocationResult locationResult)
                {
                    SdkCore.trackingEnabled = true;

                    long timeTookForLocationRequest = System.currentTimeMillis() - startTime;

                    DebugLog.info(this, " time: " + timeTookForLocationRequest + " millis, locationResult: " + locationResult);

                    // A null or empty result runs onFailureAction. The updates stay registered
                    // until a usable fix arrives or the timeout fires.
                    if (locationResult == null || locationResult.getLocations().size() == 0)
                    {
                        onFailureAction.run();
                    }
                    else
                    {
                        Location location = locationResult.getLocations().get(0);

                        if (location == null)
                        {
                            onFailureAction.run();
                        }
                        else
                        {
                            // Clears every pending callback on the shared handler, which cancels
                            // this request's timeout and any other one still posted.
                            LocationPermissionFlow.this.handler.removeCallbacksAndMessages(null);

                            LocationPermissionFlow.this.lastLocation = location;
                            // The updates are removed through a new client for the same activity;
                            // the callback object identifies which request to remove.
                            LocationServices.getFusedLocationProviderClient(LocationPermissionFlow.this.activity).removeLocationUpdates(this);
                            SdkCore.listener.updateLocation(LocationPermissionFlow.this.lastLocation);
                            screen.onLocationReceived(LocationPermissionFlow.this.lastLocation);

                            if (onSuccessAction != null)
                            {
                                onSuccessAction.run();
                            }
                        }
                    }
                }
            };

            LocationServices.getFusedLocationProviderClient(this.activity).requestLocationUpdates(locationRequest, locationCallback, null);
            // On this path onStartAction and onFailureAction run without null checks, so callers
            // of requestCurrentLocation must pass both whenever no cached fix exists.
            onStartAction.run();

            //run the fail action if no location update arrives before the timeout
            this.handler.postDelayed(()-> onLocationTimeout(locationCallback, onFailureAction), 5000L);
        }
    }

    /**
     * Fires 5000 ms after the update request unless a usable fix cleared the handler first. It
     * turns tracking back on, removes the updates and reports failure.
     */
    private void onLocationTimeout(LocationCallback locationCallback, Runnable onFailureAction)
    {
        SdkCore.trackingEnabled = true;
        LocationServices.getFusedLocationProviderClient(this.activity).removeLocationUpdates(locationCallback);
        onFailureAction.run();
        DebugLog.error(this, " location request timed out");
    }

    // -----------------------------------------------
    // END - Helper methods
    // -----------------------------------------------
}
