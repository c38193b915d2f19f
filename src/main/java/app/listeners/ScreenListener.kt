package app.listeners

import app.events.ControllerEvent
import app.format2.FieldKey

/**
 * What field views tell the screen they are on: controller events (clicks, selections...) of the
 * field with a given key, and links tapped in their text.
 */
interface ScreenListener {
    fun dispatchEvent(event: ControllerEvent, key: FieldKey?)

    fun openUrl(url: String?)
}
