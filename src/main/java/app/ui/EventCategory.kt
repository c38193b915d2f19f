/*
 * Names five event categories, with ordinals zero to four in listed order.
 */
package app.ui

enum class EventCategory {
    NETWORK, SCREEN, ACTION, ACTIVITY, UI
}
