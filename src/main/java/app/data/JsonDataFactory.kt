package app.data

import org.json.JSONObject

interface JsonDataFactory<T> {
    fun fromJson(rawData: JSONObject): T
}
