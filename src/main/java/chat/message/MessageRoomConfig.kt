/*
 * Builds a room's input permissions from a JSON configuration object, reading each flag as an
 * integer where only 1 counts as true. Missing flags default to allowed, except input hiding,
 * which defaults to not hidden.
 */
package chat.message

import app.data.JsonDataFactory
import org.json.JSONObject

data class MessageRoomConfig(
    val isWritingAllowed: Boolean,
    val isPhotoLibraryAllowed: Boolean,
    val isCameraAllowed: Boolean,
    val isInputHidden: Boolean,
    val allowedFileTypes: List<String>?
) {
    companion object Factory : JsonDataFactory<MessageRoomConfig> {
        const val CONFIGURATION_KEY = "configuration"

        private const val ALLOW_WRITING_KEY = "allow_writing"
        private const val ALLOW_FILE_TYPES_KEY = "allow_file_types"
        private const val ALLOW_PHOTO_LIBRARY_KEY = "allow_photo_library"
        private const val ALLOW_CAMERA_KEY = "allow_camera"
        private const val IS_INPUT_HIDDEN_KEY = "is_input_hidden"

        override fun fromJson(rawData: JSONObject): MessageRoomConfig {
            // Any other number, such as 0 or 2, disables the feature, and an absent key counts as
            // 1.
            val isWritingAllowed = rawData.optInt(ALLOW_WRITING_KEY, 1) == 1
            val isPhotoLibraryAllowed = rawData.optInt(ALLOW_PHOTO_LIBRARY_KEY, 1) == 1
            val isCameraAllowed = rawData.optInt(ALLOW_CAMERA_KEY, 1) == 1
            val isInputHidden = rawData.optInt(IS_INPUT_HIDDEN_KEY, 0) == 1
            // This stays null when the key is missing or not an array, which is distinct from an
            // empty array, since that yields an empty list.
            val allowedFileTypes = rawData.optJSONArray(ALLOW_FILE_TYPES_KEY)?.run {
                val fileTypes = mutableListOf<String>()
                for (i in 0 until this.length()) {
                    // A string entry is kept as is, and other entries are added in their toString
                    // form, so the number 5 becomes "5".
                    val item = this.opt(i)
                    (item as? String)?.let {
                        fileTypes.add(it)
                    } ?: item?.toString()?.let {
                        fileTypes.add(it)
                    }
                }
                fileTypes
            }
            return MessageRoomConfig(
                isWritingAllowed,
                isPhotoLibraryAllowed,
                isCameraAllowed,
                isInputHidden,
                allowedFileTypes
            )
        }
    }
}
