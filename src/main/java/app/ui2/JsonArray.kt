/*
 * Converts JSON arrays into lists, either of plain JSON objects or of Field2 items that
 * ActionParser fills in for a screen.
 */
package app.ui2

import com.gardafen.members.sdk.data.Conditional
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.ActionParser
import org.json.JSONArray
import org.json.JSONObject

internal fun JSONArray.toJsonObjects(): List<JSONObject>
    = ArrayList<JSONObject>()
        .also {
            // Entries that aren't JSON objects are dropped, so [{}, 3, {}] gives two objects.
            for (i in 0 until length())
                optJSONObject(i)?.let{ jsonObject ->
                    it.add(jsonObject) } }

internal fun JSONArray.toFields(includeHidden: Boolean, screen: Screen, conditional: Conditional? = null): List<Field2>
    = ArrayList<Field2>()
        .also { ActionParser.parseFields(it, this, includeHidden, screen, conditional) }
