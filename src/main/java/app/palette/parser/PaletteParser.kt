package app.palette.parser

import app.palette.model.Palette
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the "palettes" object of the settings or of a screen:
 *
 *     "palettes": {
 *         "systemMessage": { "background": "0xFFF7F9F9", "text": "darkGray" },
 *         "header": { "text": "white", "arrow": "white" }
 *     }
 *
 * Each key is a palette id and its object maps colour keys to colour values.
 */
class PaletteParser {

    /**
     * Entries whose value is not an object are skipped, as are colour values that are null or
     * themselves objects or arrays; numbers and booleans are kept as their text.
     */
    fun parse(json: JSONObject): List<Palette> {
        val palettes = mutableListOf<Palette>()
        val ids = json.keys()
        while (ids.hasNext()) {
            val paletteId = ids.next()
            // An entry whose value is not an object is skipped.
            val colors = json.optJSONObject(paletteId) ?: continue
            palettes.add(Palette(paletteId, parseProperties(colors)))
        }
        return palettes
    }

    private fun parseProperties(colors: JSONObject): Map<String, String> {
        // A linked map keeps the keys in the order the JSON iterator gives them.
        val properties = linkedMapOf<String, String>()
        val keys = colors.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = colors.opt(key)
            // opt gives null for a missing key, and a JSON null arrives as JSONObject.NULL, so
            // both checks are needed.
            if (value == null || value == JSONObject.NULL || value is JSONObject || value is JSONArray) {
                continue
            }
            // A value of 1 becomes "1" and true becomes "true".
            properties[key] = value.toString()
        }
        return properties
    }
}
