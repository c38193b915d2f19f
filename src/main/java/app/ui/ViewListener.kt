package app.ui

/**
 * Callbacks that show a view by id at a given alpha, or dismiss it, each with an optional
 * duration.
 */
interface ViewListener {

    fun onShowView(
        viewId: Int,
        alpha: Float,
        duration: Long? = null
    )

    fun onDismissView(
        viewId: Int,
        duration: Long?
    )
}
