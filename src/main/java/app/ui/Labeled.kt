/*
 * Marks a type that exposes a display string through one read-only property.
 */
package app.ui

interface Labeled {
    val string: String
}
