package properties

import app.events.ControllerProperty

/**
 * A field view that applies property updates of a screen state itself; the presenter offers each
 * update to it before applying it generically.
 */
interface AccessibilityTarget {
    /**
     * Applies the update; returns true when the view handled it, false to leave it to the
     * generic handling.
     */
    fun applyProperty(property: ControllerProperty): Boolean
}
