/*
 * Runs an action's pre-navigation steps and then its post-navigation push. handlePreNavigation may
 * close the parent modal, whose completion callback then pushes the given controller, or may
 * request geolocation when fine location permission is granted; it returns true when either step
 * was started. Every collaborator is read from the data provider at each access.
 */
package app.screen

import app.chat.BaseScreen
import app.format2.withLocation
import app.ui.DebugLog
import app.ui.LocationPermissionFlow
import com.gardafen.members.sdk.data.Action

class ActionHandler(private val vcDataProvider: ViewControllerDataProvider) {
    private val queue get() = vcDataProvider.queue
    private val activity get() = vcDataProvider.activity
    private val navigator get() = vcDataProvider.navigator
    private val request get() = vcDataProvider.request

    /**
     * Pushes only when postNavigation names a push; if the modal was closed first, the push goes
     * to the parent navigator. With no controller, onDone runs instead.
     */
    private fun navigateAfterAction(action: Action, controller: BaseScreen?, onDone: Runnable?) {
        if (!action.postNavigation.isNullOrEmpty() && action.postNavigation.contains("TDActionNavPushViewController")) {
            if (controller != null) {
                if (action.preNavigation.contains("TDActionNavCloseModalScreen") && navigator.parentNavigator != null) {
                    navigator.parentNavigator?.pushScreen(controller, true)
                } else {
                    navigator.pushScreen(controller, true)
                }
            } else if (onDone != null) {
                onDone.run()
            }
        }
    }

    /**
     * Closing the modal takes precedence over geolocation when both are listed; returns false,
     * without calling onDone, when neither step applies.
     */
    fun handlePreNavigation(action: Action, controller: BaseScreen?, onDone: Runnable?): Boolean {
        if (!action.preNavigation.isNullOrEmpty()) {
            if (action.preNavigation.contains("TDActionNavCloseModalScreen") && navigator.parentNavigator != null) {
                navigator.parentNavigator?.hideModal(true) {
                    navigateAfterAction(action, controller, onDone)
                }
                return true
            }
            if (action.preNavigation.contains("TDActionNavGetGeolocation") &&
                LocationPermissionFlow.hasFineLocationPermissionsAccess(activity)
            ) {
                DebugLog.info(this, "Fetching geolocation")
                requestGeolocation(onDone)
                return true
            }
        }
        return false
    }

    private fun requestGeolocation(onDone: Runnable?) {
        activity.locationFlow.requestCurrentLocation(queue, {
            DebugLog.info(this, "Failed to get geolocation")
            onDone?.run()
        }, { }, {
            activity.locationFlow.lastLocation?.let {
                DebugLog.info(this, "Successfully retrieved geolocation")
                // A successful location fix is added to the request before onDone runs.
                request.withLocation(it)
            }
            onDone?.run()
        })
    }
}
