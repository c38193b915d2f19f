/*
 * Builds the spoken accessibility text for a text input inside a form field container. The
 * overridden properties read the field's params, the container's helper text and error view, and
 * the input's current text on every access, so what is spoken follows the field's live state.
 * configureNodeInfo clears the node's text after the base setup, and description speaks the value
 * itself, or only its length when the field is masked.
 */
package app.accessibility

import android.view.View
import app.format2.localizeDatePattern
import app.format2.toStringOrEmpty
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.views.FieldEditText
import com.gardafen.members.sdk.views.FormFieldView
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

class FormTextFieldAccessibility(
    private val containerView: FormFieldView,
    view: FieldEditText,
    field: Field2?
) : FieldAccessibility<FieldEditText>(view, field) {
    /**
     * The safe-call chain yields a nullable Boolean and `let` still runs on null, so a missing
     * field or params gives "Input box"; only a "TDFieldOptionSearch" param gives the autocomplete
     * title.
     */
    override val contentTitle: String
        get() = this.field
            ?.params
            ?.contains("TDFieldOptionSearch")
            .let { searchable ->
                (
                    if (searchable == true)
                        "Autocomplete input box"
                    else
                        "Input box"
                ).formatString()
            }

    /**
     * A blank or missing helper text gives null, which leaves description with no prefix;
     * otherwise the trimmed text has its date pattern localized and is wrapped as "Expected format
     * %s.".
     */
    private fun formatHelperText(): String? {
        return containerView.helperText
            ?.trim()
            ?.toString()
            ?.takeUnless(CharSequence::isBlank)
            ?.localizeDatePattern()
            ?.let { "Expected format %s.".formatString(it) }
    }

    override val primaryLabel: String?
        get() {
            // Takes the first non-blank of title, text and name, and is null when all three are
            // blank or the field is null.
            return this.field
                ?.title
                ?.takeUnless(CharSequence::isBlank)
                ?: this.field
                    ?.text
                    ?.takeUnless(CharSequence::isBlank)
                ?: this.field
                    ?.name
                    ?.takeUnless(CharSequence::isBlank)
        }

    override fun configureNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.configureNodeInfo(host, info)
        // This runs after super, so no text the base sets on the node survives.
        info.setText(null)
    }

    override val description: String
        get() {
            // Adds a ". " separator only when helper text exists, so "Blank" is not preceded by a
            // stray period.
            val prefix = formatHelperText().orEmpty().let { hint ->
                if (hint.isEmpty()) "" else "$hint. "
            }

            // A visible error view is checked first and wins over both the blank and the value
            // cases.
            return if (containerView.errorView.visibility == View.VISIBLE) {
                "$prefix${"Invalid entry.".formatString()}"
            } else if (accessibleView.text.isNullOrEmpty()) {
                "$prefix${"Blank".formatString()}"
            } else {
                val value = accessibleView.text.toStringOrEmpty()
                // A masked field speaks only the length without the helper prefix, e.g. "secret"
                // gives "Value: 6 characters".
                val masked = this.field?.params?.contains("TDFieldOptionPassword") == true
                when {
                    masked -> "${"Text masked".formatString()}. ${"Value: %s characters".formatString(value.length)}"
                    else -> "$prefix${"Value: %s".formatString(value)}"
                }
            }
        }
}
