/*
 * Declares one source value, FROM_CONTROLLER, the key type that singletonMap accepts.
 */
package app.events

enum class EventSource {
    FROM_CONTROLLER
}
