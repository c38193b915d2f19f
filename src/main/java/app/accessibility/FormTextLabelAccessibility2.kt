/*
 * Describes form text labels that may carry links or click actions. longPressEnabled is computed
 * once at construction and then drives both the long-click setup in configureNodeInfo and the
 * hint. contentTitle announces a button when the field has an action or click listener, or when
 * the isActionable lambda returns true. primaryLabel walks a chain of fallbacks down to the label
 * view's own text, and hint picks one of three phrases in a fixed priority.
 */
package app.accessibility

import android.view.View
import app.ui.titleContainsLinkText
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.views.FormFieldView
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

class FormTextLabelAccessibility2(
    view: FormTextLabelTextView,
    field: Field2?,
    isActionable: () -> Boolean = { false }
) : FieldAccessibility<FormTextLabelTextView>(view, field, isActionable) {
    // Because && binds tighter than ||, this is true when the title is set and some link passes
    // both the url check and titleContainsLinkText, or whenever there are two or more links. For
    // example, two links and no title gives true. Later changes to the links are not seen.
    private val longPressEnabled = field?.let {
        it.title != null
                && it.links?.isNotEmpty() == true
                && it.links?.any { link -> link.url != "http://bold" && titleContainsLinkText(it, link) } == true
                || (it.links?.size ?: 0) > 1
    } == true

    init {
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    override val contentTitle: String?
        get() {
            // isActionable is called on every read, so the button title follows its current
            // answer.
            return this.field?.takeIf { it.action != null || it.clickActionListener != null || isActionable() }
                ?.let { "button".formatString() }
        }

    override val primaryLabel: String?
        get() = (this.field?.accessibilityLabel
            ?: this.field?.let { f ->
                f.title?.takeUnless {
                    // The title is skipped for HTML, Markdown or link params. The order is
                    // accessibilityLabel, then the title, then the view's text, then the name.
                    f.params?.let { params ->
                        params.contains("TDFieldOptionHTML")
                                || params.contains("TDFieldOptionMarkdown")
                                || params.contains("TDFieldOptionIsLink")
                    } == true
                }
            }
            ?: accessibleView.text?.toString()
            ?: this.field?.name)
            .let { label ->
                // Fall back to the text shown by the field's own label view
                if (label.isNullOrBlank() && this.field?.view is FormTextLabelTextView) {
                    (this.field?.view as FormTextLabelTextView).text.toString()
                } else {
                    // A blank result becomes null, so no empty label is spoken.
                    label
                }
            }
            ?.takeUnless(CharSequence::isBlank)

    override fun configureNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.configureNodeInfo(host, info)
        // The long-click flag is only touched when the view handles links and the field exists;
        // otherwise it is left as it was.
        if (accessibleView.canHandleLinks()) {
            field?.let {
                if (longPressEnabled) {
                    host.isLongClickable = true
                } else {
                    host.isLongClickable = false
                    // Cancels any long press already pending, so turning the flag off takes effect
                    // at once.
                    host.cancelLongPress()
                }
            }
        }
    }

    override val hint: String?
        get() {
            // True for an action, a click listener, or exactly one link whose string equals the
            // field text, ignoring case.
            val hasLink = this.field?.let {
                it.action != null
                        || it.clickActionListener != null
                        || (it.title != null
                        && it.links?.size == 1
                        && it.links!![0].string.equals(it.text.toString(), ignoreCase = true))

            } == true

            // True when the grandparent is a FormFieldView whose field has the date picker param.
            val isChildOfPicker = (accessibleView.parent?.parent as? FormFieldView)?.field?.params?.contains("TDFieldOptionDatePicker") == true

            // hasLink outranks the long-press hint, which outranks the picker hint, so only one
            // hint is ever returned.
            return when {
                hasLink -> "Double tap to activate".formatString()
                longPressEnabled -> "Double tap and hold for links menu".formatString()
                isChildOfPicker -> "Double tap to change %s dropdown selection".formatString(label ?: "")
                else -> null
            }
        }
}
