/*
 * Holds an event with category, action, event name, a flag for clearing dimensions and a list of
 * numbered dimensions, and builds it from JSON. fromJson reads the event fields first, then
 * appends one dimension for each entry of the optional "dimensions" array.
 */
package app.ui

import app.data.JsonDataFactory
import org.json.JSONObject

data class PiwikEvent(
        val category: String,
        val action: String,
        val event: String,
        val clearDimensions: Boolean = true,
        val dimensions: ArrayList<PiwikDimension> = arrayListOf()) {

    companion object : JsonDataFactory<PiwikEvent> {
        override fun fromJson(rawData: JSONObject): PiwikEvent {
            val category = rawData.optString("category")
            // "action" is required: getString throws JSONException when it is absent, while
            // category and event fall back to empty strings.
            val action = rawData.getString("action");
            val event = rawData.optString("event")
            val clearDimensions = rawData.optBoolean("clearDimensions", true)
            val piwikEvent = PiwikEvent(category, action, event, clearDimensions)
            val dimensions = rawData.optJSONArray("dimensions")
            if (dimensions != null) {
                for (idx in 0 until dimensions.length()) {
                    // A non-object entry makes getJSONObject throw, so the whole parse fails.
                    val dimension = dimensions.getJSONObject(idx)
                    if (dimension != null) {
                        piwikEvent.dimensions.add(PiwikDimension.fromJson(dimension))
                    }
                }
            }
            return piwikEvent;
        }
    }

    data class PiwikDimension(val id: Int, val value: String, val fieldName: String) {
        companion object : JsonDataFactory<PiwikDimension> {
            override fun fromJson(rawData: JSONObject): PiwikDimension {
                // Missing keys give id 0 and empty strings instead of an error.
                val id = rawData.optInt("id")
                val value = rawData.optString("value")
                val fieldName = rawData.optString("fieldName")
                return PiwikDimension(id, value, fieldName)
            }


        }
    }


}
