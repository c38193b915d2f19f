package app.events

/**
 * An event a field view sends to its screen controller, e.g. a click or a selection, with the
 * value it carries (the selected option, the page shown...). The screen shows the action event
 * states its fields define for the event's name.
 */
data class ControllerEvent(val name: String, val value: String? = null) {
    companion object {
        @JvmField
        val ON_CLICK_EVENT = ControllerEvent("onClick")
    }
}
