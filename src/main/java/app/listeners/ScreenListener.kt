package app.listeners

import app.events.ControllerEvent

/**
 * What field views tell the screen they are on: controller events (clicks, selections...) of the
 * field with a given key, and links tapped in their text.
 */
interface ScreenListener {
    /**
     * The key names the field the event came from and may be null.
     */
    fun dispatchEvent(event: ControllerEvent, key: String?)

    fun openUrl(url: String?)
}
