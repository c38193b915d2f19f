package app.messaging

import app.json.JsonDeserializer
import org.json.JSONObject

/**
 * What the member may do in a message room. A missing key allows the action and shows the input.
 */
data class ChatConfiguration(
    val isWritingAllowed: Boolean,
    val isInputHidden: Boolean,
    val isCameraAllowed: Boolean,
    val isPhotoLibraryAllowed: Boolean,
    /**
     * File extensions that may be attached, e.g. "pdf"; null allows every type.
     */
    val allowedFileTypes: List<String>?,
) {
    companion object Factory : JsonDeserializer<ChatConfiguration> {
        /**
         * Each flag falls back to the permissive value. An empty allowed_file_types array gives an
         * empty list, not null, so it is not read as "every type".
         */
        override fun fromJson(rawData: JSONObject): ChatConfiguration = ChatConfiguration(
            isWritingAllowed = rawData.optBoolean("is_writing_allowed", true),
            isInputHidden = rawData.optBoolean("is_input_hidden", false),
            isCameraAllowed = rawData.optBoolean("is_camera_allowed", true),
            isPhotoLibraryAllowed = rawData.optBoolean("is_photo_library_allowed", true),
            allowedFileTypes = rawData.optJSONArray("allowed_file_types")?.let { types ->
                (0 until types.length()).map { types.getString(it) }
            },
        )
    }
}
