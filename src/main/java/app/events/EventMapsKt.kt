/*
 * Builds a new mutable HashMap holding exactly one EventSource key and its value.
 */
@file:JvmName("EventMapsKt")

package app.events

fun singletonMap(key: EventSource, value: Any): HashMap<EventSource, Any> = hashMapOf(key to value)
