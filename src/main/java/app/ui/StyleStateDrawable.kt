/*
 * Builds a StateListDrawable with six entries, one per ViewState, each a stroked and optionally
 * rounded rectangle colored from a PulseComponentStyle. StyleFactory.create makes the entries and
 * registers them in a fixed order. applyState then sets one ViewState's state set, so the first
 * entry that matches is shown. All entries share the style's stroke thickness and radius and
 * differ only in fill and stroke color.
 */
package app.ui

import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import app.db.StateIds

/**
 * Provides a drawable that is styled according to the corresponding View / ViewGroup (@see [PulseComponentStyle]) and
 * can represent certain states of the View / ViewGroup (@see [ViewState]).
 *
 * Drawables are created by the [StyleFactory.create] method accepting a [PulseComponentStyle].
 */
class StyleStateDrawable : StateListDrawable() {

  /**
   * Describes possible states that the styled drawable can represent.
   */
  enum class ViewState(val stateSet: IntArray) {
    /**
     * The empty set matches any state, so DEFAULT acts as the catch-all and must be registered
     * last.
     */
    DEFAULT(
      intArrayOf()
    ),
    FOCUSED(
      intArrayOf(
        StateIds.focused
      )
    ),
    DISABLED(
      intArrayOf(
        StateIds.disabled
      )
    ),
    WARNING(
      intArrayOf(
        StateIds.warning
      )
    ),
    ERROR(
      intArrayOf(
        StateIds.error
      )
    ),
    LOCKED(
      intArrayOf(
        StateIds.locked
      )
    );

    companion object
  }

  /**
   * Each branch sets only that ViewState's own set, so just one custom state is active after the
   * call, and DEFAULT clears them all.
   */
  fun applyState(value: ViewState) {
    when (value) {
      ViewState.DEFAULT -> setState(ViewState.DEFAULT.stateSet)
      ViewState.FOCUSED -> setState(ViewState.FOCUSED.stateSet)
      ViewState.DISABLED -> setState(ViewState.DISABLED.stateSet)
      ViewState.WARNING -> setState(ViewState.WARNING.stateSet)
      ViewState.ERROR -> setState(ViewState.ERROR.stateSet)
      ViewState.LOCKED -> setState(ViewState.LOCKED.stateSet)
    }
  }

  companion object StyleFactory {
    /**
     * Creates [StyleStateDrawable] styled by the provided [PulseComponentStyle]
     *
     * @param style styling parameters
     * @return configured [StyleStateDrawable] for a corresponding UI component type
     */
    internal fun create(style: PulseComponentStyle = PulseComponentStyle.createDefault()): StyleStateDrawable {
      val styleStateDrawable = StyleStateDrawable()

      // The corner radius is set only when positive, so a zero or negative radius leaves square
      // corners; the stroke is applied in every case.
      fun createStrokedDrawable(color: Int, strokeColor: Int, strokeWidth: Int, radius: Float) =
        GradientDrawable()
          .apply {
            setColor(color)
            if (radius > 0f) cornerRadius = radius
            setStroke(strokeWidth, strokeColor)
          }

      val defaultDrawable =
        createStrokedDrawable(
          style.defaultBackgroundColor,
          style.defaultStrokeColor,
          style.thickness,
          style.radius
        )

      val focusedDrawable =
        createStrokedDrawable(
          style.focusedBackgroundColor,
          style.focusedStrokeColor,
          style.thickness,
          style.radius
        )

      val warningDrawable =
        createStrokedDrawable(
          style.warningBackgroundColor,
          style.warningStrokeColor,
          style.thickness,
          style.radius
        )

      val errorDrawable =
        createStrokedDrawable(
          style.errorBackgroundColor,
          style.errorStrokeColor,
          style.thickness,
          style.radius
        )

      val lockedDrawable =
        createStrokedDrawable(
          style.lockedBackgroundColor,
          style.lockedStrokeColor,
          style.thickness,
          style.radius
        )

      val disabledDrawable =
        createStrokedDrawable(
          style.disabledBackgroundColor,
          style.disabledStrokeColor,
          style.thickness,
          style.radius
        )

      // Registration order sets priority, because the first entry whose states all match is used:
      // warning, then error, locked, focused and disabled. A state set holding both error and
      // focused shows the error drawable.
      styleStateDrawable.addState(
        ViewState.WARNING.stateSet,
        warningDrawable
      )

      styleStateDrawable.addState(
        ViewState.ERROR.stateSet,
        errorDrawable
      )

      styleStateDrawable.addState(
        ViewState.LOCKED.stateSet,
        lockedDrawable
      )

      styleStateDrawable.addState(
        ViewState.FOCUSED.stateSet,
        focusedDrawable
      )

      styleStateDrawable.addState(
        ViewState.DISABLED.stateSet,
        disabledDrawable
      )

      // Added last, so it shows only when no earlier entry matches.
      styleStateDrawable.addState(
        ViewState.DEFAULT.stateSet,
        defaultDrawable
      )

      return styleStateDrawable
    }
  }
}
