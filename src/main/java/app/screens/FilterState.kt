package app.screens

/**
 * Filter values shared by the provider lists: the URL parameters the current filters add to
 * their requests. A key is removed when its filter is cleared.
 */
object FilterState {
    /**
     * One map for every provider list, so a filter set on one list applies to all of them.
     */
    @JvmField
    val urlParams: HashMap<String, Any?> = HashMap()
}
