/*
 * Each constant checks one prerequisite against the device state and reports the outcome to a
 * PermissionRequestHandler callback. The Bluetooth and permission checks answer before request
 * returns. The location-settings check answers later, from AppUtils' callback.
 */
package app.ui

import android.Manifest
import android.app.Activity
import com.google.android.gms.location.LocationSettingsResponse

enum class PermissionRequest(val key: String) {
    SERVICE_BLUETOOTH("service_bluetooth") {
        override fun request(requestHandler: PermissionRequestHandler, activity: Activity) {
            if (AppUtils.isBluetoothEnabled()) {
                requestHandler.onGranted(this)
            } else {
                // A disabled adapter is reported as service unavailable, not as a denial.
                requestHandler.onServiceUnavailable(this)
            }
        }
    },
    SERVICE_LOCATION("service_location") {
        override fun request(requestHandler: PermissionRequestHandler, activity: Activity) {
            // Success arrives as onGranted and failure as onError with the exception, once
            // AppUtils calls back.
            AppUtils.checkLocationSettings(
                activity,
                object : AppUtils.LocationSettingsCallback {
                    override fun onSuccess(locationSettingsResponse: LocationSettingsResponse) {
                        requestHandler.onGranted(SERVICE_LOCATION)
                    }

                    override fun onFailure(e: Exception) {
                        requestHandler.onError(SERVICE_LOCATION, e)
                    }
                }
            )
        }
    },
    PERMISSION_LOCATION("permission_location") {
        override fun request(requestHandler: PermissionRequestHandler, activity: Activity) {
            // Only checks whether fine location is already held. No prompt is shown here, so a
            // missing grant goes straight to onPermissionDenied.
            if (AppUtils.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                requestHandler.onGranted(PERMISSION_LOCATION)
            } else {
                requestHandler.onPermissionDenied(PERMISSION_LOCATION)
            }
        }
    };

    /**
     * Every constant overrides this, so the empty base body never runs for them.
     */
    open fun request(requestHandler: PermissionRequestHandler, activity: Activity) {}
}
