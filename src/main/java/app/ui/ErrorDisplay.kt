package app.ui

/**
 * Contract for components that display an error state.
 */
interface ErrorDisplay {
    fun hasError(): Boolean
    fun setErrorStatus(hasError: Boolean)
    /**
     * Has an empty default, so displays that ignore messages need not override it.
     */
    fun setErrorMessage(message: String?) {}
}
