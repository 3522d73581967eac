/*
 * Turns JSON into a T; the default method maps null input or a JSONException to null.
 */
package app.data

import org.json.JSONException
import org.json.JSONObject

interface JsonDataFactory<T> {
    fun fromJson(rawData: JSONObject): T

    fun fromJsonOrNull(rawData: JSONObject?): T? = try {
        rawData?.let { fromJson(it) }
    } catch (e: JSONException) {
        null
    }
}
