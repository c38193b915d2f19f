/*
 * Keeps an error flag for ErrorDisplay, false until setErrorStatus changes it.
 */
package app.ui

open class ErrorStateHolder : ErrorDisplay {
    private var errorStatus = false
    override fun hasError(): Boolean = errorStatus
    override fun setErrorStatus(status: Boolean) { errorStatus = status }
}
