/*
 * Wraps a file sent as JSON: fromJson reads the filename and base64_content strings, throwing
 * JSONException if either is missing, and keeps the whole object as rawData.
 */
package com.gardafen.members.sdk.data

import app.data.JsonDataFactory
import org.json.JSONObject

class FileAttachment(
    val filename: String,
    val base64Content: String,
    val rawData: JSONObject,
) {
    /**
     * Empty when filename has no dot; "a.tar.gz" gives "gz".
     */
    val extension: String = filename.substringAfterLast(".", "")

    companion object JsonDeserializer : JsonDataFactory<FileAttachment> {
        private const val KEY_FILENAME = "filename"
        private const val KEY_BASE64_CONTENT = "base64_content"

        @JvmStatic
        override fun fromJson(rawData: JSONObject): FileAttachment {
            val filename = rawData.getString(KEY_FILENAME)
            val base64Content = rawData.getString(KEY_BASE64_CONTENT)
            return FileAttachment(filename, base64Content, rawData)
        }
    }
}
