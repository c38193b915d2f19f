/*
 * Runs the startup waiting screen: it shows the app's startup status and lets the user retry when
 * startup fails. The session store's status listener posts each status to the activity handler,
 * which shows one of three states: a waiting message with a spinner, an error or offline message
 * with a retry button, or completion. Completion writes the init preferences and calls
 * onStartupComplete. While offline, a connectivity receiver is registered, and it follows window
 * attach and detach as long as watchingConnectivity is set. Retries from the button or from a
 * restored network go through startInitialization. It sets initializing and calls retryStartup one
 * second later.
 */
package app.screens

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.TextView
import app.chat.BaseScreen
import app.db.BoolIds
import app.events.AppEvent
import app.events.EventSource
import app.network.ApiClient
import app.ui.AppUtils
import app.ui.BackgroundDownloader
import app.ui.DebugLog
import app.ui.ViewCallbacks
import app.ui.ViewStateListener
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.views.CtaButton
import com.gardafen.members.sdk.views.SpinnerFieldView
import com.gardafen.members.sdk.views.TDTextView
import java.util.HashMap
import java.util.Locale

class BlockingViewController : BaseScreen()
{
    /**
     * Stays null when the screen has no "statusMessage" field backed by a TextView, and then every
     * message setter does nothing.
     */
    private var statusMessageView: TextView? = null
    private var retryButton: CtaButton? = null
    /**
     * True from startInitialization until its delayed retry runs. The connectivity receiver checks
     * it so that a burst of broadcasts schedules only one retry within that 1000 ms window; the
     * retry button does not check it.
     */
    private var initializing = false
    private var titleView: TDTextView? = null
    private var spinner: SpinnerFieldView? = null
    /**
     * Set by showOfflineMessage and cleared by completeInitialization; the attach listener
     * re-registers the receiver only while it is true.
     */
    private var watchingConnectivity = false

    companion object {
        var TAG = "BlockingViewController"
    }

    /**
     * Each connectivity broadcast rechecks the network, and a retry starts only when the device is
     * connected and no retry is already pending.
     */
    private val connectivityReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val connectedToInternet: Boolean = AppUtils.isNetworkAvailable(context)
            DebugLog.info(
                this,
                "connectivity change event, isNetworkAvailable "
                        + connectedToInternet
            )
            if (connectedToInternet && !initializing) {
                startInitialization()
            }
        }
    }

    override fun onScreenSet(screen: Screen)
    {
        super.onScreenSet(screen)

        Field2.getFieldByName(screen.fields, "statusMessage")?.let { statusMessageField ->

            statusMessageField.view?.let { view ->

                if( view is TextView ) {

                    statusMessageView = view

                    // The status text starts as the waiting message as soon as the field is found.
                    showWaitingMessage()
                }
            }
        }

        Field2.getFieldByName(screen.fields, "retryButton")?.let { retryButtonView->

            retryButtonView.view?.let { view ->

                if (view is CtaButton)
                {
                    // The button starts hidden and becomes visible only through showRetryButton,
                    // on an error or offline status.
                    view.visibility = View.INVISIBLE
                    retryButton = view
                }
            }

            // The action listener is attached to the field even when its view is not a CtaButton.
            retryButtonView.setOnActionListener { startInitialization() }
        }

        Field2.getFieldByName(screen.fields, "spinner")?.let { spinnerField->
            spinner = spinnerField.view as? SpinnerFieldView
        }

        // The connectivity receiver follows the screen's window attachment while offline.
        contentLayout.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                if (watchingConnectivity) {
                    // The receiver is registered again on reattach only while the offline state is
                    // being watched.
                    activity.registerReceiver(connectivityReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
                }
            }

            override fun onViewDetachedFromWindow(v: View) {
                // unregisterReceiver throws when the receiver is not registered, as happens after
                // completion or when it was never registered, so the exception is swallowed.
                try { activity.unregisterReceiver(connectivityReceiver) } catch(e: Exception) { }
            }
        })

        SdkCore.sessionStore.setStatusListener(object : ViewStateListener {

            override fun onStatusChanged(status: BackgroundDownloader.StartupStatus) {

                DebugLog.info( this, "status changed: $status" )

                // Each handled status is posted to the activity handler, so the view changes run
                // there and not on the caller's thread; any other status is ignored.
                when (status) {

                    BackgroundDownloader.StartupStatus.APP_STARTUP_STATUS_READY -> {
                        activity.handler.post { completeInitialization() }
                    }

                    BackgroundDownloader.StartupStatus.APP_STARTUP_STATUS_IN_PROGRESS -> {
                        activity.handler.post { resetToWaiting() }
                    }

                    BackgroundDownloader.StartupStatus.APP_STARTUP_STATUS_ERROR -> {
                        activity.handler.post { showInitError() }
                    }

                    BackgroundDownloader.StartupStatus.APP_STARTUP_STATUS_NO_CONNECTION -> {
                        activity.handler.post { showOfflineMessage() }
                    }

                    else -> {}
                }
            }
        })

        var view = fieldViews["gardafenLogo"]

        if (view != null) {

            // The listener returns true, so it consumes every touch on the logo, and the resource
            // boolean turns the developer gesture off entirely.
            if (!activity.resources.getBoolean(BoolIds.disableLogoTouch))
            {
                view.setOnTouchListener { v: View?, event: MotionEvent ->
                    handleTouchEvent(
                        event
                    )
                    true
                }
            }
        }

        if( SdkCore.debugMode )
        {
            ViewCallbacks.onChangeFinished(this, 0)
            ViewCallbacks.onChangeCancelled(this, 1)
            ViewCallbacks.onChangeStarted(this, 2)

            // This assumes the title is the first child of contentLayout; if it is not, the safe
            // cast leaves titleView null and onEvent does nothing.
            titleView = contentLayout.getChildAt(0) as? TDTextView
        }
    }

    override fun onEvent(activityType: AppEvent, map: HashMap<EventSource, Any>?)
    {
        super.onEvent(activityType, map)

        if (SdkCore.debugMode) {
            // In debug mode, every event rewrites the title with the current base URL, so it
            // reflects a server picked through the SwitchServer screen.
            titleView?.text = ApiClient.baseUrl
        }
    }

    /**
     * The developer touch on the logo: a touch held for at least the long-press timeout opens the
     * server selection screen ("SwitchServer") as a modal, so another server can be picked while
     * the app cannot initialize.
     */
    private fun handleTouchEvent(event: MotionEvent)
    {
        // Only the release is checked. For example, if the timeout is 500 ms, a touch that goes
        // down at 1000 and up at 1600 lasts 600 ms and opens the screen, while one lifted at 1300
        // does nothing. If loadScreenByName finds no such screen, nothing happens.
        if (event.actionMasked == MotionEvent.ACTION_UP &&
            event.eventTime - event.downTime >= ViewConfiguration.getLongPressTimeout())
        {
            Screen.loadScreenByName(activity, "SwitchServer")?.let {
                activity.navigator.showModalScreen(it, null)
            }
        }
    }

    /**
     * Puts the UI back in the waiting state and schedules retryStartup after 1000 ms. The outcome
     * arrives later through the status listener, not from this call.
     */
    private fun startInitialization()
    {
        showSpinner()
        hideRetryButton()
        showWaitingMessage()

        initializing = true

        activity.handler.postDelayed({
            initializing = false
            activity.retryStartup()
        }, 1000)
    }

    /**
     * Shows the same waiting UI as startInitialization but schedules no retry; it is used when
     * startup reports it is in progress.
     */
    private fun resetToWaiting()
    {
        showWaitingMessage()
        hideRetryButton()
        showSpinner()
    }

    private fun showWaitingMessage()
    {
        statusMessageView?.text = SdkCore.listener.getLocalizedString("Please wait while the application is initializing...")
    }

    private fun showInitError()
    {
        hideSpinner()
        showRetryButton()

        statusMessageView?.text = SdkCore.listener.getLocalizedString("There has been an error initializing application. Please make sure this device is connected to the internet and try again.")
    }

    /**
     * The receiver stays registered until completeInitialization runs or the view detaches, and on
     * reattach it is registered again because watchingConnectivity is true.
     */
    private fun showOfflineMessage()
    {
        hideSpinner()
        showRetryButton()

        statusMessageView?.text = SdkCore.listener.getLocalizedString("The Internet connection appears to be offline. Please make sure this device is connected to the internet and try again.")

        // start watching for connections
        watchingConnectivity = true
        activity.registerReceiver(connectivityReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
    }

    /**
     * The receiver is unregistered first, so a late broadcast cannot start another retry after
     * startup has completed.
     */
    private fun completeInitialization()
    {
        // stop watching for connections
        watchingConnectivity = false
        try { activity.unregisterReceiver(connectivityReceiver) } catch(e: Exception) { }

        val localeString = activity.resources.configuration.locale.toString()
        // Lowercasing with Locale.ENGLISH makes the result independent of the device locale; for
        // example, "en_US" is stored as "en_us".
        val locale = localeString.lowercase(Locale.ENGLISH)
        // note that we loaded everything
        SdkCore.putBooleanPref("pref_app_init_status", true)
        SdkCore.putStringPref("pref_app_init_locale", locale)
        SdkCore.putLongPref("pref_app_init_timestamp", System.currentTimeMillis())
        // This is called last, so the init status, locale and timestamp are already written when
        // the activity moves on.
        activity.onStartupComplete()
    }

    private fun showRetryButton()
    {
        retryButton?.let {
            it.visibility = View.VISIBLE
            // The title is localized each time the button is shown.
            val title = SdkCore.listener.getLocalizedString("Try Again")
            it.setText(title)
        }
    }

    private fun hideRetryButton() {
        retryButton?.visibility = View.INVISIBLE
    }

    private fun showSpinner()
    {
        spinner?.visibility = View.VISIBLE
    }

    private fun hideSpinner()
    {
        spinner?.visibility = View.INVISIBLE
    }
}
