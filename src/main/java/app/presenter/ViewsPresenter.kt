/*
 * Presents a screen's errors and controller-event states on live views. showAction picks the
 * states whose event matches. applyState resolves each state's targets once, from a fresh call to
 * viewsProvider. applyProperty sets each property on every target. Subclasses can override
 * applyProperty to handle more property types.
 */
package app.presenter

import android.view.View
import app.events.ControllerEvent
import app.events.ControllerProperty
import app.ui.FormField
import com.gardafen.members.sdk.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import properties.AccessibilityTarget

/**
 * Presenter over the views viewsProvider returns. A state targets the views whose field name is
 * one of its "tags" ("|" separated; no tags means every view) and sets its "properties" on them;
 * views that apply properties themselves get them first.
 */
open class ViewsPresenter(private val viewsProvider: () -> Set<View>) : ScreenPresenter {

    override fun showError(message: String?) {
        // A null or empty message shows nothing, and so does a missing MainActivity instance.
        if (message.isNullOrEmpty()) return
        MainActivity.instance?.showErrorAlert(message)
    }

    override fun showAction(event: ControllerEvent, actionEventStates: JSONArray?) {
        actionEventStates ?: return
        for (i in 0 until actionEventStates.length()) {
            // Entries that are not objects, or that belong to another event, are skipped.
            val entry = actionEventStates.optJSONObject(i) ?: continue
            if (entry.optString("event") != event.name) continue
            val states = entry.optJSONArray("states") ?: continue
            for (j in 0 until states.length()) {
                states.optJSONObject(j)?.let { applyState(it) }
            }
        }
    }

    private fun applyState(state: JSONObject) {
        // Tags are trimmed and blanks dropped, so "email | |phone" becomes [email, phone]; an
        // empty or missing "tags" leaves the list empty and targets every view.
        val tags = state.optString("tags").split("|").map { it.trim() }.filter { it.isNotEmpty() }
        val properties = state.optJSONArray("properties") ?: return
        val targets = viewsProvider().filter { view ->
            tags.isEmpty() || ((view as? FormField)?.field?.name?.let { it in tags } ?: false)
        }
        for (k in 0 until properties.length()) {
            // A property that fromJson cannot read is skipped, and the rest of the state still
            // applies.
            val property = ControllerProperty.fromJson(properties.optJSONObject(k)) ?: continue
            targets.forEach { applyProperty(it, property) }
        }
    }

    /** Sets one property on a view; returns whether it was applied. */
    protected open fun applyProperty(view: View, property: ControllerProperty): Boolean {
        // The view's own handling goes first; if it returns false, the generic cases below still
        // run.
        if (view is AccessibilityTarget && view.applyProperty(property)) return true
        return when (property.type) {
            ControllerProperty.Type.VISIBILITY -> {
                view.visibility = when (property.value?.lowercase()) {
                    "hidden", "invisible" -> View.INVISIBLE
                    "gone", "hide" -> View.GONE
                    else -> View.VISIBLE
                }
                true
            }
            ControllerProperty.Type.IS_ENABLED -> {
                // Only "true", in any letter case, enables the view; null or any other text
                // disables it.
                view.isEnabled = property.value.toBoolean()
                true
            }
            ControllerProperty.Type.TEXT -> {
                (view as? android.widget.TextView)?.let { it.text = property.value; true } ?: false
            }
            else -> false
        }
    }
}
