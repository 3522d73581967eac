/*
 * Holds a JSON value as text: a primitive's string value, otherwise its JSON serialisation.
 */
package app.transport

import com.google.gson.JsonElement

class EncryptedMessage(message: JsonElement) {
    val payload: String = if (message.isJsonPrimitive) message.asString else message.toString()
}
