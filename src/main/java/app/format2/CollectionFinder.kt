package app.format2

object CollectionFinder {
    /**
     * The first item of the given class (or a subclass) in items, or null when there is none.
     */
    @JvmStatic
    fun <T> findInstance(items: Iterable<*>?, type: Class<T>): T? {
        items ?: return null
        for (item in items) {
            if (type.isInstance(item)) return type.cast(item)
        }
        return null
    }
}
