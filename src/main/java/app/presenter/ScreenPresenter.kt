package app.presenter

import app.events.ControllerEvent
import org.json.JSONArray

/**
 * Shows what a screen asks for on its views: errors, and the states its fields define for a
 * controller event.
 */
interface ScreenPresenter {
    /**
     * message may be null; ViewsPresenter shows nothing for a null or empty one.
     */
    fun showError(message: String?)

    /**
     * Applies the states of actionEventStates ([{"event": name, "states": [...]}]) that belong to
     * event.
     */
    fun showAction(event: ControllerEvent, actionEventStates: JSONArray?)
}
