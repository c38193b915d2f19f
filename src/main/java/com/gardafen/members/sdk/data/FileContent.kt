package com.gardafen.members.sdk.data

import app.json.JsonDeserializer as JsonParser
import org.json.JSONObject

/**
 * Represents a file's name and Base64-encoded content parsed from JSON.
 */
public class FileContent(
    /** The name of the file, including the extension. */
    public val filename: String,

    /** The Base64-encoded file contents. */
    public val base64Content: String,

    /** The raw JSON the file was parsed from. */
    public val rawData: JSONObject,
) {
    /** The file extension, not prefixed with a dot. Empty if the file has no extension. */
    public val extension: String = filename.substringAfterLast(".", "")

    /**
     * Also serves as the JsonParser for FileContent, so the class itself can be passed where a
     * parser is expected.
     */
    public companion object JsonDeserializer : JsonParser<FileContent> {
        private const val KEY_FILENAME = "filename"
        private const val KEY_BASE64_CONTENT = "base64_content"

        /**
         * Deserializes a [FileContent] object from its JSON representation.
         *
         * @param rawData The JSON object to deserialize.
         * @return The deserialized [FileContent] instance.
         */
        @JvmStatic
        override fun fromJson(rawData: JSONObject): FileContent {
            // getString throws JSONException when either key is missing, so both values are
            // required.
            val filename = rawData.getString(KEY_FILENAME)
            val base64Content = rawData.getString(KEY_BASE64_CONTENT)
            return FileContent(filename, base64Content, rawData)
        }
    }
}
