/*
 * Walks the user through enabling required permissions and services one at a time. On screen set,
 * the string keys in the screen's required array become a queue of PermissionRequest values.
 * Tapping requestServicesButton asks the head of that queue to request itself, and it answers
 * through the handler callbacks. Those callbacks open a system prompt, or call onGranted, which
 * dequeues the request and moves on. An empty queue completes the screen, and currentRequest
 * records which request an open prompt belongs to.
 */
package app.screens

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageManager
import app.chat.BaseScreen
import app.events.AppEvent
import app.events.EventSource
import app.ui.AppUtils
import app.ui.JsonConverter
import app.ui.DebugLog
import app.ui.PermissionRequestHandler
import com.google.android.gms.common.api.ResolvableApiException
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.Screen
import org.json.JSONArray

class ServiceRequestController : BaseScreen(), PermissionRequestHandler {

    /**
     * Set when a prompt is opened and cleared in onGranted; the receiver and result listeners read
     * it to decide what to grant.
     */
    private var currentRequest: app.ui.PermissionRequest? = null
    private val pendingRequests = ArrayList<app.ui.PermissionRequest>()

    private fun requestNextService() {

        // Only the head is requested; the next one starts only after onGranted removes it.
        if (!pendingRequests.isEmpty()) {
            pendingRequests.first().run {
                request(this@ServiceRequestController, activity)
            }
        } else {
            completeScreen()
        }
    }

    private fun loadRequiredServices() {
        val services: Any? = AppUtils.getScreenValue(screenData, "required")

        // A missing or non-array required value leaves the queue empty, so the button completes
        // the screen straight away.
        if (services !is JSONArray) {
            return
        }

        services.let {
            DebugLog.info(this, "required: $it")

            JsonConverter.toList(it).forEach {
                if (it is String) {
                    // Unknown keys are dropped; a key listed twice is queued twice, and remove in
                    // onGranted takes out only one occurrence.
                    app.ui.PermissionRequest.values().find { candidate -> candidate.key == it }?.let {
                        pendingRequests.add(it)
                    }
                }
            }
        }
    }

    override fun onEvent(activityType: AppEvent, data: HashMap<EventSource?, Any?>?) {
        super.onEvent(activityType, data)
        // Any event marks a service request as active on the activity; onScreenHidden clears the
        // flag again.
        activity.setServiceRequestActive(true)
    }

    override fun onScreenHidden() {
        super.onScreenHidden()
        activity.setServiceRequestActive(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // unregisterReceiver throws when the receiver was never registered or has already
        // unregistered itself, so the exception is swallowed.
        try { activity.unregisterReceiver(bluetoothReceiver) } catch (e: Exception) { }
    }

    override fun onScreenSet(screen: Screen?) {
        super.onScreenSet(screen)
        loadRequiredServices()

        Field2.getFieldByName(screenData.fields, "requestServicesButton")?.let { button ->
            button.clickActionListener = com.gardafen.members.sdk.views.ClickActionListener {
                requestNextService()
            }
        }
    }

    override fun onServiceUnavailable(request: app.ui.PermissionRequest) {
        DebugLog.info(this, "requesting service: bluetooth")
        currentRequest = request
        // The receiver stays registered until Bluetooth is seen as enabled for this request, or
        // the screen goes.
        activity.registerReceiver(bluetoothReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        activity.startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1)
    }

    @SuppressLint("NewApi")
    override fun onPermissionDenied(request: app.ui.PermissionRequest) {
        DebugLog.info(this, "requesting permission: location")
        currentRequest = request

        // Grants the stored request only for code 12345 with the first result granted; a denial
        // leaves the request queued and nothing advances.
        activity.setPermissionResultListener { requestCode, permissions, grantResults ->
            if (requestCode == 12345
                && grantResults.isNotEmpty()
                && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                DebugLog.info(this, "location permission granted")
                currentRequest?.run {
                    onGranted(this)
                }
            }
        }

        activity.requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 12345)
    }

    override fun onGranted(request: app.ui.PermissionRequest) {
        pendingRequests.remove(request)
        currentRequest = null
        // Continues the chain; once the queue is empty this completes the screen.
        requestNextService()
    }

    override fun onError(request: app.ui.PermissionRequest, e: Exception) {
        // Only resolvable errors get a settings dialog; any other exception returns without
        // advancing the queue.
        if (e !is ResolvableApiException){
            return
        }

        DebugLog.info(this, "requesting service: location")
        currentRequest = request

        try {
            activity.setActivityResultListener { requestCode: Int, resultCode: Int, data: Intent? ->
                if (requestCode == 357418 && resultCode == Activity.RESULT_OK && currentRequest == app.ui.PermissionRequest.SERVICE_LOCATION){
                    DebugLog.info(this, "location services enabled")
                    currentRequest?.run {
                        onGranted(this)
                    }
                }
            }

            // Show the resolution dialog; the result arrives in the listener above.
            e.startResolutionForResult(activity, 357418)
        } catch (sendEx: IntentSender.SendIntentException) {
            // Ignore the error.
        }

    }

    private val bluetoothReceiver: BroadcastReceiver = object :BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
                val action = intent.action

                if (action != null && action == BluetoothAdapter.ACTION_STATE_CHANGED){

                    // Other state changes are ignored; the receiver unregisters itself before
                    // granting, so it stops listening once Bluetooth is on.
                    if (currentRequest == app.ui.PermissionRequest.SERVICE_BLUETOOTH && AppUtils.isBluetoothEnabled()){
                        DebugLog.info(this, "bluetooth service enabled")
                        activity.unregisterReceiver(this)
                        currentRequest?.let { onGranted(it) }
                    }
                }
            }
    }

    companion object
}
