package com.gardafen.members.sdk.data

/**
 * The look of a read-only field, from its "field_data": border, corner radius, fill colour and a
 * list of content rows (items) and dividers. Unset values are null.
 */
class FieldStyle {
    var borderWidth: Int? = null
    var borderColor: String? = null
    var cornerRadius: Int? = null
    var color: String? = null
    var items: List<Item>? = null

    enum class ItemType(val value: String) {
        ITEM("item"),
        DIVIDER("divider")
    }

    class Item {
        var type: String? = null
        var width: Int? = null
        var height: Int? = null
        var padding: String? = null
        var icon: Icon? = null
        var title: Title? = null
        var subtitle: Subtitle? = null
        var details: Details? = null

        class Icon(val name: String?, val color: String?, val width: String?)

        class Title(val text: String?, val params: String?)

        class Subtitle(val text: String?, val params: String?, val textAlignment: String?, val textColor: String?, val relativeWidth: Double?)

        class Details(val text: String?, val params: String?, val textAlignment: String?, val textColor: String?, val links: List<Link>?)
    }
}
