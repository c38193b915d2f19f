/*
 * Runs a dialog transition, 200 ms unless the caller sets a duration, and keeps SdkCore tracking
 * off while it plays.
 */
package app.dialog

import android.animation.Animator
import android.animation.ValueAnimator
import com.gardafen.members.sdk.SdkCore

internal class DialogAnimator : ValueAnimator() {

    init {
        setDuration(ANIM_DURATION)
    }

    fun playAnimation() {
        SdkCore.trackingEnabled = false
        addListener(object : AnimatorListener {
            override fun onAnimationCancel(animator: Animator) {}
            override fun onAnimationEnd(animator: Animator) {
                // A framework cancel also calls onAnimationEnd, so tracking comes back after a
                // cancelled run too.
                SdkCore.trackingEnabled = true
            }

            override fun onAnimationRepeat(animator: Animator) {}
            override fun onAnimationStart(animator: Animator) {}
        })
        start()
    }

    companion object {
        const val ANIM_DURATION = 200L
    }
}
