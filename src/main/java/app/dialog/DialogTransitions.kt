/*
 * Swaps one dialog content view for another inside the dialog container, by cross-fade, by slide,
 * or at once. createTransition picks the mode from the model's transition type. It then builds a
 * DialogAnimator with values, interpolator and duration, an update listener that moves both views,
 * and an end listener that removes the old view. If the new view is not laid out yet, all of that
 * setup waits for its next layout pass. shade is not used here; the show and hide listeners read
 * it.
 */
package app.dialog

import android.animation.Animator
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import androidx.core.view.ViewCompat
import app.layout.TransitionType
import com.gardafen.members.sdk.data.DialogModel
import kotlin.math.abs

internal class DialogTransitions(val dialog: ViewGroup, val shade: View) {
    /**
     * Only a positive model duration replaces the 200 ms default; zero or a negative value keeps
     * it. The duration covers the whole run, so in a fade each view gets half.
     */
    private fun applyDuration(animator: DialogAnimator, dialogData: DialogModel) {
        if (dialogData.duration > 0) {
            animator.duration = dialogData.duration
        }
    }

    /**
     * For FADE and SLIDE it returns the animator, which may not have started yet because the setup
     * can wait for layout. For other types it returns null after removing oldLayout at once.
     */
    fun createTransition(oldLayout: View, newLayout: View, dialogData: DialogModel): DialogAnimator? =
        when (dialogData.transition) {
            TransitionType.FADE -> {
                val animator = DialogAnimator().apply {
                    // A view never laid out, or with a layout pending, may not have its final size
                    // yet, so the setup runs from the next layout callback instead of now.
                    if (!ViewCompat.isLaidOut(newLayout) || newLayout.isLayoutRequested) {
                        newLayout.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                            override fun onLayoutChange(
                                view: View,
                                left: Int,
                                top: Int,
                                right: Int,
                                bottom: Int,
                                oldLeft: Int,
                                oldTop: Int,
                                oldRight: Int,
                                oldBottom: Int
                            ) {
                                // Removing the listener first makes the setup run once. Otherwise
                                // every later layout of newLayout would add listeners and restart
                                // the animation.
                                view.removeOnLayoutChangeListener(this)
                                applyDuration(this@apply, dialogData)
                                // Linear values from -1 to 1 split the run into halves. At
                                // fraction 0.25 the value is -0.5, giving oldLayout alpha 0.5 and
                                // newLayout 0. At 0.75 the value is 0.5, giving oldLayout 0 and
                                // newLayout 0.5. The old view is gone before the new one shows.
                                setFloatValues(-1F, 1F)
                                interpolator = LinearInterpolator()
                                addUpdateListener { animation: ValueAnimator ->
                                    val value = animation.animatedValue as Float
                                    val fraction = animation.animatedFraction

                                    oldLayout.alpha = abs(value.coerceAtMost(0F))
                                    newLayout.alpha = value.coerceAtLeast(0F)
                                }

                                addListener(object : Animator.AnimatorListener {
                                    override fun onAnimationCancel(animator: android.animation.Animator) {}
                                    override fun onAnimationEnd(animator: android.animation.Animator) {
                                        // Only newLayout stays in the container. A framework
                                        // cancel also calls onAnimationEnd, so a cancelled fade
                                        // removes the old view too.
                                        dialog.removeView(oldLayout)
                                    }

                                    override fun onAnimationRepeat(animator: android.animation.Animator) {}
                                    override fun onAnimationStart(animator: android.animation.Animator) {}
                                })
                                playAnimation()
                            }
                        })
                    } else {
                        // newLayout already has its size, so the same fade setup runs now and the
                        // animator is already running when returned.
                        applyDuration(this, dialogData)
                        setFloatValues(-1F, 1F)
                        interpolator = LinearInterpolator()
                        addUpdateListener { animation: ValueAnimator ->
                            val value = animation.animatedValue as Float
                            val fraction = animation.animatedFraction

                            oldLayout.alpha = abs(value.coerceAtMost(0F))
                            newLayout.alpha = value.coerceAtLeast(0F)
                        }

                        addListener(object : Animator.AnimatorListener {
                            override fun onAnimationCancel(animator: android.animation.Animator) {}
                            override fun onAnimationEnd(animator: android.animation.Animator) {
                                dialog.removeView(oldLayout)
                            }

                            override fun onAnimationRepeat(animator: android.animation.Animator) {}
                            override fun onAnimationStart(animator: android.animation.Animator) {}
                        })
                        playAnimation()
                    }
                }
                animator
            }

            TransitionType.SLIDE -> {
                val animator = DialogAnimator().apply {
                    if (!ViewCompat.isLaidOut(newLayout) || newLayout.isLayoutRequested) {
                        newLayout.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                            override fun onLayoutChange(
                                view: View,
                                left: Int,
                                top: Int,
                                right: Int,
                                bottom: Int,
                                oldLeft: Int,
                                oldTop: Int,
                                oldRight: Int,
                                oldBottom: Int
                            ) {
                                view.removeOnLayoutChangeListener(this)
                                applyDuration(this@apply, dialogData)
                                // Values run from newLayout's width down to 0, so the new view
                                // starts one full width to the right and ends in place.
                                setFloatValues(newLayout.width.toFloat(), 0F)
                                interpolator = AccelerateDecelerateInterpolator()
                                addUpdateListener { animation ->
                                    val value = animation.animatedValue as Float
                                    val fraction = animation.animatedFraction

                                    // Both views share one offset and move as a pair. With width
                                    // 1080, halfway the value is 540, which puts oldLayout at -540
                                    // and newLayout at 540. At the end oldLayout is at -1080,
                                    // fully off to the left, and newLayout is at 0.
                                    oldLayout.translationX = -(newLayout.width - value)
                                    newLayout.translationX = value
                                }
                                addListener(object : Animator.AnimatorListener {
                                    override fun onAnimationCancel(animator: android.animation.Animator) {}
                                    override fun onAnimationEnd(animator: android.animation.Animator) {
                                        // Same cleanup as the fade: oldLayout leaves the container
                                        // when the slide ends or is cancelled.
                                        dialog.removeView(oldLayout)
                                    }

                                    override fun onAnimationRepeat(animator: android.animation.Animator) {}
                                    override fun onAnimationStart(animator: android.animation.Animator) {}
                                })
                                playAnimation()
                            }
                        })
                    } else {
                        // The width is already known here, so the slide is set up and started at
                        // once.
                        applyDuration(this, dialogData)
                        setFloatValues(newLayout.width.toFloat(), 0F)
                        interpolator = AccelerateDecelerateInterpolator()
                        addUpdateListener { animation ->
                            val value = animation.animatedValue as Float
                            val fraction = animation.animatedFraction

                            oldLayout.translationX = -(newLayout.width - value)
                            newLayout.translationX = value
                        }
                        addListener(object : Animator.AnimatorListener {
                            override fun onAnimationCancel(animator: android.animation.Animator) {}
                            override fun onAnimationEnd(animator: android.animation.Animator) {
                                dialog.removeView(oldLayout)
                            }

                            override fun onAnimationRepeat(animator: android.animation.Animator) {}
                            override fun onAnimationStart(animator: android.animation.Animator) {}
                        })
                        playAnimation()
                    }
                }
                animator
            }

            else -> {
                // Any other type swaps with no animation: the old view goes at once and the caller
                // gets no animator.
                dialog.removeView(oldLayout)
                null
            }
        }
}
