/*
 * Adds fields generated from a templated list to a screen before BaseScreen sets it up. The
 * screen's templated_list value is parsed with the deserializer registered for TemplatedList.
 * buildFields then expands it using the template name, the template id and the convert hook. The
 * resulting fields are inserted into screen.fields at the index countFields returns, and
 * subclasses change the result by overriding those hooks.
 */
package app.screens

import app.chat.BaseScreen
import app.json.JsonDeserializer
import app.json.JsonDeserializerRegistry
import app.template.TemplatedList
import app.templating.fields.buildFields
import app.ui.AppUtils
import app.ui.DebugLog
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.Screen
import org.json.JSONObject

open class TemplatedListController : BaseScreen() {

    private var templatedList: TemplatedList? = null
    private val templateName: String = "default"
    private val templateId: String = "default"

    private fun loadTemplatedList(screen: Screen): List<Field2> {
        val fields = screen.fields
        val insertIndex = countFields(screen)

        // Load the templated list object
        val templateJson: Any? = AppUtils.getScreenValue(screen, "templated_list")
        val templateObject = if (templateJson is JSONObject) {
            // A missing registry entry is thrown, caught by runCatching and logged; the list then
            // counts as absent and no fields are added.
            val deserializeResult = JsonDeserializerRegistry
                .runCatching {
                    jsonDeserializableMap[TemplatedList::class] as JsonDeserializer<*>?
                        ?: throw IllegalStateException(
                            "No [${JsonDeserializer::class.simpleName}] found for class ${TemplatedList::class}. " +
                                "It should be added manually to ${JsonDeserializerRegistry::class.qualifiedName}.jsonDeserializableMap"
                        )
                }
            deserializeResult
                .onFailure { DebugLog.error(JsonDeserializerRegistry, it.message) }
                .getOrNull()
                ?.fromJsonOrNull(templateJson)
        } else {
            null
        }

        // Fall back to the value itself when it already is a TemplatedList
        templatedList = (templateObject ?: (templateJson as? TemplatedList)) as TemplatedList?
        val currentList = templatedList ?: return emptyList()

        // Create the list fields
        val list = currentList.buildFields(
            getTemplateName(),
            getTemplateId(),
            this::convert
        )

        // addAll throws if insertIndex is outside 0..fields.size, so countFields overrides must
        // stay within that range.
        fields?.addAll(insertIndex, list)

        return list
    }

    override fun onScreenSet(screen: Screen?) {
        screen?.let {
            loadTemplatedList(it)
        }
        // Insertion runs first, so the generated fields are already in screen.fields when the base
        // handler runs.
        super.onScreenSet(screen)
    }

    /**
     * Passed to buildFields as the per-item callback; the default does nothing.
     */
    protected open fun convert(dataModel: JSONObject, itemField: JSONObject, count:Int, index:Int) {}

    protected fun getTemplatedList(): TemplatedList? {
        return templatedList
    }

    protected open fun getTemplateName(): String {
        return templateName
    }

    protected open fun getTemplateId(): String {
        return templateId
    }

    /**
     * Returns the index at which the templated fields are inserted.
     */
    protected open fun countFields(screen: Screen): Int {
        // By default, the templated fields go after all existing fields.
        return screen.fields.size
    }

    companion object
}
