/*
 * Helpers on a Screen: for fields whose params contain the delete-on-back option, one checks
 * whether any has a view and another detaches those views. Others combine fields with footer
 * fields, test for field rules, and read the "screen_data" JSON object.
 */
@file:JvmName("ScreenUtilsKt")

package app.format2

import android.view.ViewGroup
import com.gardafen.members.sdk.data.Screen
import org.json.JSONObject

fun Screen.hasDeleteOnBackPressedView(): Boolean = fields
    .filter { it.params.contains("TDFieldOptionDeleteOnBackPressed") }
    .any { it.view != null }

fun Screen.detachDeleteOnBackPressedViews() = fields
    .filter { it.params.contains("TDFieldOptionDeleteOnBackPressed") }
    .forEach { field ->
        (field.view?.parent as? ViewGroup)?.removeView(field.view)
        // Clearing the reference after removing the view means hasDeleteOnBackPressedView then
        // reports false.
        field.view = null
    }

fun Screen.getAllFields() = fields + footerFields

fun Screen.hasFieldRules(): Boolean {
    val ruleFields = fields.filter { it.rules.isNotEmpty() }
    return ruleFields.isNotEmpty()
}

fun Screen.getScreenData(): JSONObject? = data?.get("screen_data") as? JSONObject
