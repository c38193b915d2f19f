/*
 * Receives the parameters for the next page a controller wants loaded.
 */
package app.chat2

interface PageListener<T> {
    fun onPageLoaded(requestParams: T?)
}
