/*
 * Builds a FieldStyle from the JSON object stored under "field_data" in a map: border, corner and
 * colour values at the top level, plus a list of items that parseItem reads one by one. Only keys
 * that are present overwrite the FieldStyle defaults. Each item is handled by its "type": full
 * items get size, padding, icon, title, subtitle and details, divider items keep only their type,
 * and any other type yields an Item with nothing set.
 */
package app.ui

import app.ui2.toJsonObjects
import com.gardafen.members.sdk.data.FieldStyle
import com.gardafen.members.sdk.utils.ActionParser.parseLinks
import org.json.JSONObject

object FieldDataParser {

    /**
     * If "field_data" is missing or is not a JSONObject, an empty FieldStyle is returned.
     */
    fun parse(data: HashMap<String, Any>): FieldStyle {
        val fieldData = FieldStyle()
        val json = data["field_data"]
        if (json is JSONObject) {
            with(json) {
                // The has() checks keep FieldStyle defaults for absent keys; optInt gives 0 for a
                // value that is present but not numeric.
                if (has("borderWidth")) fieldData.borderWidth = optInt("borderWidth")
                // optString gives the string form of a non-string value, so a number 5 becomes
                // "5".
                if (has("borderColor")) fieldData.borderColor = optString("borderColor")
                if (has("cornerRadius")) fieldData.cornerRadius = optInt("cornerRadius")
                if (has("color")) fieldData.color = optString("color")
                if (has("items")) {
                    // A present but non-array "items" value sets items to null, replacing any
                    // default.
                    fieldData.items = optJSONArray("items")?.toJsonObjects()?.map {
                        parseItem(it)
                    }
                }
            }
        }
        return fieldData
    }


    private fun parseItem(json: JSONObject): FieldStyle.Item {
        val item = FieldStyle.Item()
        val itemType = json.optString("type")
        when (itemType) {
            FieldStyle.ItemType.ITEM.value -> {
                with(json) {
                    if (has("type")) item.type = optString("type")
                    // A present but non-numeric width or height becomes 0 through optInt.
                    if (has("width")) item.width = optInt("width")
                    if (has("height")) item.height = optInt("height")
                    if (has("padding")) item.padding = optString("padding")

                    optJSONObject("icon")?.let {
                        // Icon parts missing from the JSON become empty strings, because optString
                        // is used without a fallback.
                        item.icon = FieldStyle.Item.Icon(it.optString("iconName"), it.optString("color"), it.optString("width"))
                    }

                    optJSONObject("title")?.let {
                        // A title whose text is missing or JSON null is skipped, so the item's
                        // title keeps its default.
                        if(!it.isNull("text")) {
                            item.title = FieldStyle.Item.Title(it.optString("text"), it.optString("params"))
                        }
                    }

                    optJSONObject("subtitle")?.let {
                        if(!it.isNull("text")) {
                            // Without "widthRelativeToScreen" the subtitle keeps the layout's width (optDouble would give NaN).
                            item.subtitle = FieldStyle.Item.Subtitle(it.optString("text"), it.optString("params"), it.optString("textAlignemnt"), it.optString("textColor"), if (it.has("widthRelativeToScreen")) it.optDouble("widthRelativeToScreen") else null)
                        }
                    }

                    optJSONObject("details")?.let {
                        if(!it.isNull("text")) {
                            val text = it.optString("text")
                            val params = it.optString("params")
                            val textAlignment = it.optString("textAlignemnt")
                            val textColor = it.optString("textColor")
                            // A missing or non-array "links" leaves links null; otherwise each
                            // object is passed to parseLinks with null for its other two
                            // arguments.
                            val links = it.optJSONArray("links")?.toJsonObjects()?.let {
                                parseLinks(it, null, null)
                            }
                            item.details = FieldStyle.Item.Details(text, params, textAlignment, textColor, links)
                        }
                    }
                }
            }

            FieldStyle.ItemType.DIVIDER.value -> item.type = json.optString("type")
        }
        return item
    }


}
