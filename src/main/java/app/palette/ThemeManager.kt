/*
 * Keeps an in-memory map from palette id to Palette, built from a PaletteDataSource and served to
 * screen code. initialize must run first: it stores the source and fills the map. loadFromScreen
 * and loadFromSettings then parse a "palettes" JSONObject, add the result to the source and
 * rebuild the whole map. Lookups by id, whether direct or through a screen's "paletteInfo" keys,
 * fall back to Palette.DEFAULT.
 */
package app.palette

import com.gardafen.members.sdk.data.Screen

import app.json.JsonDeserializer
import app.json.JsonDeserializerRegistry
import app.palette.model.Palette
import app.palette.parser.PaletteParser
import app.palette.source.PaletteDataSource
import app.ui.DebugLog
import app.ui.AppUtils

import org.json.JSONObject

object ThemeManager {
    @JvmStatic
    val isInitialized: Boolean
        get() = ::paletteDataSource.isInitialized

    private lateinit var paletteDataSource: PaletteDataSource
    private val palettesById = mutableMapOf<String, Palette>()

    @JvmStatic
    fun initialize(paletteDataSource: PaletteDataSource) {
        // Later calls are ignored, so the first data source stays in use for the object's
        // lifetime.
        if (isInitialized) return
        this.paletteDataSource = paletteDataSource
        rebuildPalettes()
    }

    private fun rebuildPalettes() {
        palettesById.clear()
        // When two palettes share an id, the later one in the source list wins.
        palettesById.putAll(paletteDataSource.palettes.map { it.paletteId to it })
    }

    @JvmStatic
    fun getPalette(paletteId: String): Palette {
        val palette = palettesById[paletteId]
        if (palette == null) {
            DebugLog.info(this, "No palette found with id=[$paletteId]. Available ids=${palettesById.keys}")
        }
        return palette ?: Palette.DEFAULT
    }

    fun getHeaderPalette(screen: Screen) = resolvePalette(screen, "header")

    fun getFooterPalette(screen: Screen) = resolvePalette(screen, "footer")

    fun getScreenPalette(screen: Screen) = resolvePalette(screen, "screen")

    private fun resolvePalette(screen: Screen, type: String): Palette {
        // A missing or non-JSONObject paletteInfo gives null, so the lookup is made with an empty
        // id.
        val paletteInfo = AppUtils.getScreenValue(screen, "paletteInfo").toJsonObjectOrNull()
        return getPalette(paletteInfo?.optString(type) ?: "")
    }

    fun loadFromScreen(screen: Screen) {
        val paletteData = AppUtils.getScreenValue(screen, "palettes").toJsonObjectOrNull() ?: return
        applyPalettes(paletteData)
    }

    fun loadFromSettings(settings: JSONObject) {
        val paletteData = settings.optJSONObject("palettes") ?: return
        applyPalettes(paletteData)
    }

    private val parser = PaletteParser()

    private fun applyPalettes(paletteData: JSONObject) {
        val parsed = parser.parse(paletteData)
        // paletteDataSource must already be set by initialize, or reading the lateinit property
        // throws.
        paletteDataSource.addPalettes(parsed)
        rebuildPalettes()
    }

    // Passes a JSONObject value through its registered deserializer, falling back to the value itself
    private fun Any?.toJsonObjectOrNull(): JSONObject? {
        val json = this as? JSONObject ?: return null
        // A missing registry entry is thrown, logged and turned into null, so the raw json is
        // returned.
        val deserializer = runCatching {
            JsonDeserializerRegistry.jsonDeserializableMap[JSONObject::class] as JsonDeserializer<*>?
                ?: throw IllegalStateException(
                    "No [${JsonDeserializer::class.simpleName}] found for class ${JSONObject::class}. " +
                        "It should be added manually to ${JsonDeserializerRegistry::class.qualifiedName}.jsonDeserializableMap"
                )
        }.onFailure { DebugLog.error(JsonDeserializerRegistry, it.message) }.getOrNull()
        return deserializer?.fromJsonOrNull(json) as JSONObject? ?: json
    }
}
