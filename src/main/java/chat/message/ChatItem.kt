package chat.message

import org.json.JSONObject

/**
 * Base class for chat items, holding the unique identifier [id], the update date [updatedAt] and whether the item
 * was already [viewed].
 */
internal open class ChatItem(
    open val rawData: JSONObject
) {
    open var updatedAt: String? = null
    var id: String = ""
    var viewed = false

    /**
     * Equality and hash use only id, so items with the same id are equal whatever their rawData or
     * viewed state.
     */
    override fun equals(other: Any?) =
        if (other is ChatItem) id == other.id
        else super.equals(other)

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
