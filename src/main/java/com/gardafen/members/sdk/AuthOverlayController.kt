package com.gardafen.members.sdk

import android.animation.Animator
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import app.chat.ScreenNavigator
import app.events.AppEvent
import app.ui.AppUtils
import app.ui.DeepLinkHandler
import com.gardafen.members.sdk.utils.ContentRelativeLayout
import login.LoginScreen
import res.R

/**
 * Controls the authentication prompt [LoginScreen] that appears when the user login prompt is
 * required before interacting with [activity].
 */
public class AuthOverlayController(mainActivity: MainActivity) {
    private val activity: MainActivity = mainActivity

    private val overlay: ContentRelativeLayout =
            activity.findViewById(R.id.gardafen_auth_overlay)

    init {
        // A null listener still marks the overlay clickable, so taps on it are consumed instead of
        // reaching the activity content underneath.
        overlay.setOnClickListener(null)
    }

    private val animationDuration: Long = 500

    private var authPrompt: LoginScreen? = null

    private var animator: ValueAnimator? = null

    private fun applyAlpha(animation: ValueAnimator) {
        overlay.alpha = animation.animatedValue as Float
    }

    private fun setOverlayVisible(visible: Boolean) {
        if (visible) {
            overlay.visibility = View.VISIBLE
            overlay.alpha = 1.0f
        } else {
            overlay.visibility = View.GONE
            overlay.alpha = 0.0f
        }
    }

    /**
     * Fades out the overlay and restores tracking and input access to
     * [activity].
     */
    public fun fadeOut() {
        // Tracking stays disabled for the whole fade and is turned back on only in onFadeOutEnd.
        SdkCore.trackingEnabled = false


        activity.autoLock.cancel()

        // Alpha runs from 1 to 0 over animationDuration (500 ms); onFadeOutEnd runs when it ends,
        // including after cancel, which also ends the animation.
        val animator = ValueAnimator.ofFloat(1f, 0f).apply {
            duration = animationDuration

            addUpdateListener { animation ->
                applyAlpha(animation)
            }

            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    onFadeOutEnd()
                }
            })
        }
        animator.start()
        // Kept so the running animation stays referenced after this method returns.
        this.animator = animator
    }

    /**
     * Hides the authentication overlay immediately if all prerequisites for accessing the app are
     * met.
     */
    public fun hideIfBiometricsEnabled() {
        val currentUser = SdkCore.eventSink.settings
        // Any one of these conditions keeps the overlay up; it is hidden here only when none holds
        // and the current user has biometrics enabled.
        if (AppUtils.isLocked() ||
                (currentUser == null ||
                !currentUser.hasBiometricsEnabled()) ||
                activity.suppressLock ||
                SdkCore.piwikReady ||
                activity.pendingLogout) {
            return
        }

        // Views are removed before hiding so no stale prompt remains if the overlay is shown
        // again.
        overlay.removeAllViews()
        setOverlayVisible(false)
        // make activity content visible to `TalkBack` and focusable again.
        activity.contentView.importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
        (activity.contentView as ViewGroup).descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS

        activity.updateInsets()
    }

    /**
     * Runs when the fade-out animation ends; it also re-enables tracking and restores input to the
     * activity content.
     */
    public fun onFadeOutEnd() {
        SdkCore.trackingEnabled = true

        setOverlayVisible(false)
        overlay.removeAllViews()
        // make activity content visible to `TalkBack` and focusable again.
        activity.contentView.importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
        (activity.contentView as ViewGroup).descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS

        activity.updateInsets()

        // complete pending processes that should run after authenticated.
        
        DeepLinkHandler.handleDeepLink(activity.deepLinkController, null)

        // A pending action takes priority and is cleared after running, so it runs at most once.
        if (activity.pendingAction != null) {
            activity.pendingAction!!.run()
            activity.pendingAction = null
        } else {
            // Without a pending action, go back from the top screen of the prompt's own navigator,
            // so the member stays on the screen the lock covered.
            val navigator = authPrompt?.navigator
            // Does nothing when the navigator has no top screen.
            navigator?.currentScreen?.goBack()
        }
    }

    /**
     * Shows the overlay immediately.
     *
     * @param withBiometrics `true` if biometrics should be prompted immediately, `false` otherwise.
     */
    public fun show(withBiometrics: Boolean) {
        // Returning early keeps a second LoginScreen from being pushed over one already showing.
        if (isVisible) {
            return
        }

        // Loading is shown only when auth is required and the username field matches the saved
        // username or the saved password.
        if (activity.requiresAuth == true && (
            activity.usernameField.text == activity.savedUsername() ||
            activity.usernameField.text == activity.savedPassword())) {
            activity.setLoading(true)
        }

        activity.clearInputs()
        AppUtils.hideKeyboard(activity)

        authPrompt = LoginScreen()

        // The navigator draws into the overlay, so the prompt sits above the activity content
        // rather than in its own stack.
        val navigator = ScreenNavigator(activity, overlay)
        navigator.dismissEnabled = true
        navigator.pushScreen(authPrompt, false)
        navigator.applyBackground(0, null)
        navigator.logoImage.visibility = View.GONE

        // The overlay is made visible before binding and sending the event, so isVisible is
        // already true while the prompt sets itself up.
        setOverlayVisible(true)

        val screen = SdkCore.eventSink.findScreenByIdentifier(activity.currentScreenId())
        authPrompt?.setScreen(screen)
        authPrompt?.dispatchEvent(AppEvent.AUTH_PROMPT, null)
        // make activity content hidden from `TalkBack` and make it non-focusable.
        activity.contentView.importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        (activity.contentView as ViewGroup).descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS

        activity.updateInsets()

        // Biometrics start only when the caller asks for them and auto-lock is enabled.
        if (withBiometrics && activity.autoLock.isEnabled) {
            authPrompt?.startBiometricAuth()
        }
    }

    /** Indicates whether the overlay is visible. */
    public val isVisible: Boolean
        get() = overlay.visibility == View.VISIBLE

    /** Pauses the [LoginScreen] */
    public fun pausePrompt() {
        authPrompt?.onPause()
    }

    /** Resumes the [LoginScreen] */
    public fun resumePrompt() {
        authPrompt?.onResume()
    }
}
