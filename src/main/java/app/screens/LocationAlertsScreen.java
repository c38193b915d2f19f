package app.screens;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;

import app.chat.BaseScreen;
import app.ui.AppUtils;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.SwitchFieldView;

/**
 * Custom handling for location alerts switch in settings. Turning the switch on
 * posts a deferred action that reverts the switch and disables location monitoring;
 * turning it off disables location monitoring right away.
 */
public final class LocationAlertsScreen extends BaseScreen
{
    private SwitchFieldView locationSwitch;
    /**
     * The deferred action always turns the switch off and disables monitoring.
     */
    private Runnable pendingAction = () -> {
        revertLocationSwitch();
    };

    public LocationAlertsScreen()
    {
    }

    private void revertLocationSwitch()
    {
        locationSwitch.setChecked(false);
        setLocationMonitoringEnabled(false);
    }

    private void revertLocationSwitchOnCancel()
    {
        locationSwitch.setChecked(false);
        setLocationMonitoringEnabled(false);
    }

    private void onLocationSwitchChecked()
    {
        if (locationSwitch.isSwitchChecked())
        {
            // Switching on does not enable monitoring here; the deferred action reverts it, and
            // monitoring is only enabled in onScreenResumed.
            activity.locationFlow.startLocationFlow(pendingAction, this);
        } else
        {
            setLocationMonitoringEnabled(false);
        }
    }

    public static void setLocationMonitoringEnabled(boolean enabled)
    {
        if (AppUtils.isDemoMode())
            return;

        SdkCore.putBooleanPref("pref_monitoring_location_enabled", enabled);
    }

    @Override
    public void onScreenSet(Screen screen)
    {
        super.onScreenSet(screen);

        View v = fieldViews.get("locationAlertsSwitch");
        //Make sure the switch is present in the settings screen.
        if (v == null || !(v instanceof SwitchFieldView))
            return;

        locationSwitch = (SwitchFieldView) v;
        boolean isLocationAllowed = SdkCore.getBooleanPref("pref_location_allowed", false);
        boolean isLocationMonitoringEnabled = SdkCore.getBooleanPref("pref_monitoring_location_enabled", false);
        // The switch shows on only when both prefs are set and fine location permission is
        // currently granted.
        if (isLocationAllowed && isLocationMonitoringEnabled)
        {
            boolean isAppPermissionGranted = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (isAppPermissionGranted)
                locationSwitch.setChecked(true);
            else
                locationSwitch.setChecked(false);
        } else
        {
            locationSwitch.setChecked(false);
        }
        // The listener is attached after the initial setChecked calls, so setting the initial
        // state does not fire it.
        locationSwitch.setOnCheckedChangeListener((s, c) -> {
            onLocationSwitchChecked();
        });
    }

    //Check if the location switch is on, then post a cancelable action that reverts it.
    @Override
    public void onScreenHidden()
    {
        super.onScreenHidden();
        if (locationSwitch != null && locationSwitch.isSwitchChecked())
        {
            // With a null first argument, the revert lambda is the cancel callback.
            activity.locationFlow.autoEnableLocation(null, () -> revertLocationSwitchOnCancel());
        }
    }

    private boolean isLocationSwitchOnAndGranted()
    {
        return locationSwitch != null && locationSwitch.isSwitchChecked()
                && activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume and sets the pref to true only when the switch is on and permission is granted.
        if (isLocationSwitchOnAndGranted())
            setLocationMonitoringEnabled(true);
    }
}
