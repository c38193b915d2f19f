package app.screens

/**
 * How a selection screen lets its rows be selected.
 */
enum class SelectionMode {
    /** Rows cannot be selected. */
    NO_SELECTION,
}
