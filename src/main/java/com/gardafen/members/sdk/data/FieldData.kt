package com.gardafen.members.sdk.data

/**
 * Display data of a field, read from its "field_data" by FieldDataMapper. Every property is null
 * until its key is read.
 */
class FieldData {
    var borderWidth: Int? = null
    var borderColor: String? = null
    var cornerRadius: Int? = null
    var color: String? = null
    /**
     * Null and empty differ here: null means the key was not read.
     */
    var items: List<FieldItem>? = null

    /**
     * One row of the field: an item with its components, or a divider.
     */
    class FieldItem {
        /**
         * Holds the raw string, which is compared with ItemType.value rather than with the enum
         * itself.
         */
        var type: String? = null
        var height: Int? = null
        var padding: String? = null
        var isHeader: Boolean? = null
        var width: Int? = null
        var icon: ItemIcon? = null
        var title: ItemTitle? = null
        var subtitle: ItemSubtitle? = null
        var details: ItemDetails? = null

        /**
         * As data classes these compare by value, so two icons with equal fields are equal.
         */
        data class ItemIcon(
            val name: String?,
            val color: String?,
            val width: String?
        )

        data class ItemTitle(
            val text: String?,
            val params: String?
        )

        data class ItemSubtitle(
            val text: String?,
            val params: String?,
            val textAlignment: String?,
            val textColor: String?,
            val relativeWidth: Double?
        )

        data class ItemDetails(
            val text: String?,
            val params: String?,
            val textAlignment: String?,
            val textColor: String?,
            val links: List<Link>?
        )
    }

    /**
     * Values of an item's "type".
     */
    enum class ItemType(val value: String) {
        /**
         * The value is the exact string stored in FieldItem.type; changing it changes which items
         * match.
         */
        ITEM("item"),
        DIVIDER("divider")
    }
}
