package app.dialog

import android.animation.ValueAnimator

/**
 * Moves the dialog into place from [offset] while fading the dialog and the shade in.
 */
internal class DialogShowUpdateListener(
    private val transitions: DialogTransitions,
    private val offset: Float
) : ValueAnimator.AnimatorUpdateListener {
    /**
     * Expects Float animated values, 0 to 1.
     */
    override fun onAnimationUpdate(animator: ValueAnimator) {
        val value = animator.animatedValue as Float
        val fraction = animator.animatedFraction
        // With offset 100 and value 0.25, translationY is 75, reaching 0 at value 1.
        transitions.dialog.translationY = (1F - value) * offset
        // Alpha follows elapsed fraction, not the interpolated value, so fading stays linear
        // whatever the interpolator.
        transitions.dialog.alpha = fraction
        transitions.shade.alpha = fraction
    }
}
