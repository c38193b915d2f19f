/*
 * Shows or hides a view from a "visible" or "gone" value and can animate the change with a layout
 * transition. apply ignores null, unknown and unchanged values. Otherwise it first lets
 * applyAnimation start a delayed transition on the nearest transition root, or on the parent as a
 * fallback, when the JSON asks for "updateLayout". Only then does it change visibility, so the
 * transition can record the layout from before the change.
 */
package app.viewbinding

import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup
import app.db.ViewIds
import app.enums.EnumStringConverter
import app.model.ViewPropertyUpdate.PropertyType
import app.properties.ViewProperty
import app.ui.Labeled
import app.ui.findAncestorById
import org.json.JSONObject

class VisibilityProperty : ViewProperty {
    override val type = PropertyType.VISIBILITY

    override fun apply(view: View, value: String?, json: JSONObject?) {
        // Null values are ignored.
        if (value == null) {
            return
        }

        // Only "visible" and "gone" are accepted; any other string, such as "invisible", ignores
        // the update.
        val visibility = Visibility.fromStringOrNull(value)
        if (visibility == null) {
            return
        }

        // When the visibility is already the target one, it returns early, so no transition starts
        // for an update that changes nothing.
        if (view.visibility == visibility.value) {
            return
        }

        // Must run before the visibility change so the transition captures the layout from before
        // it.
        applyAnimation(view, json)

        view.visibility = visibility.value
    }

    /**
     * Lists the supported values of the "animation" key in the update JSON.
     */
    private enum class TransitionAnimation(override val string: String) : Labeled {
        UPDATE_LAYOUT("updateLayout");

        companion object : EnumStringConverter<TransitionAnimation>(TransitionAnimation::class)
    }

    /**
     * With no JSON, no "animation" key or an unknown name, no transition starts and the change
     * happens at once.
     */
    private fun applyAnimation(view: View, extraJson: JSONObject?) {
        val animationString = extraJson
            ?.optString("animation")
        val transitionAnimation = animationString?.let { TransitionAnimation.fromStringOrNull(it) }

        if (transitionAnimation != null) {
            // Searches up the view's ancestors for the transition root id; when that fails, it
            // uses the direct parent if that is a ViewGroup.
            val transitionRoot = view.findAncestorById(ViewIds.transitionRoot)
                ?: view.parent as? ViewGroup // Fallback when the transition root cannot be found

            when (transitionAnimation) {
                TransitionAnimation.UPDATE_LAYOUT -> {
                    // When neither a transition root nor a parent ViewGroup is found, the change
                    // happens without animation.
                    transitionRoot?.apply {
                        TransitionManager.beginDelayedTransition(this)
                    }
                }
            }
        }
    }

    /**
     * Pairs each accepted value string with the matching View visibility constant.
     */
    private enum class Visibility(override val string: String, val value: Int): Labeled {
        VISIBLE("visible", View.VISIBLE),
        GONE("gone", View.GONE);

        companion object : EnumStringConverter<Visibility>(Visibility::class)
    }
}
