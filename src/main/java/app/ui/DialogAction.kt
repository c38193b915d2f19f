/*
 * Pairs each dialog action with the lowercase string held in value.
 */
package app.ui

internal enum class DialogAction(val value: String) {
    DISPLAY("display"),
    DISMISS("dismiss"),
}
