package app.dialog

import android.animation.ValueAnimator

/**
 * Moves the dialog towards [offset] while fading the dialog and the shade out.
 */
internal class DialogHideUpdateListener(
    private val transitions: DialogTransitions,
    private val offset: Float
) : ValueAnimator.AnimatorUpdateListener {
    /**
     * Mirror of the show listener; expects Float values from 0 to 1.
     */
    override fun onAnimationUpdate(animator: ValueAnimator) {
        val value = animator.animatedValue as Float
        val fraction = animator.animatedFraction
        // Value 0 leaves the dialog in place; value 1 moves it the full offset.
        transitions.dialog.translationY = value * offset
        // Linear fade from 1 to 0 over elapsed fraction, for dialog and shade alike.
        val alpha = 1 - fraction
        transitions.dialog.alpha = alpha
        transitions.shade.alpha = alpha
    }
}
