/*
 * Supplies the spoken title, label, description and hint for a container view, choosing per
 * property between inherited text-label behaviour and text built from the container's first
 * layout. Each property first checks whether the container field has a usable accessibility label.
 * With one, the inherited values or that label are used. Without one, the title becomes a
 * formatted container phrase and the description lists the inner fields.
 */
package app.layout

import android.view.View
import app.accessibility.FormTextLabelAccessibility
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView

/**
 * Accessibility for the container.
 */
class ContainerAccessibility (
  accessibleView: View,
  field: Field2?,
  titleText: FormTextLabelTextView?,
  private val container: FieldContainerView
) :
  FormTextLabelAccessibility(accessibleView, field, titleText) {
  /**
   * True only when the label exists and holds a non-whitespace character, so a null or blank label
   * counts as absent.
   */
  private fun hasAccessibilityLabel() =
    container.field.accessibilityLabel?.isNotBlank() == true

  override val contentTitle: String? get() {
    return if (hasAccessibilityLabel()) {
      super.contentTitle
    } else {
      ". ${"Container".formatString()}"
    }
  }

  override val primaryLabel: String? get() {
    return if (hasAccessibilityLabel()) {
      container.field.accessibilityLabel
    } else {
      null
    }
  }

  override val description: String? get() {
    val layoutCount = container.field.fieldLayouts?.size ?: 0
    // There is no description when a label is set or there are no layouts; otherwise inner fields
    // titled "Name", then one with a blank title and text "Age", give "Name. Age".
    val inner = if (hasAccessibilityLabel() || layoutCount <= 0) { null } else {
      buildString {
        append(container.field.fieldLayouts?.get(0)?.containerFields?.joinToString(". ") { field ->
          if (!field.title.isNullOrBlank()) {
            field.title
          } else {
            field.text
          }
        })
        // The disabled marker is appended straight after the last field text, with no separator.
        append(if (!accessibleView.isEnabled) {
          "Disabled".formatString()
        } else {
          ""
        })
      }
    }
    return inner
  }

  /**
   * Without a label, the swipe instruction comes first, and the inherited hint follows only while
   * the view is enabled.
   */
  override val hint: String? get() {
    return if (hasAccessibilityLabel()) {
      super.hint
    } else {
      "%s. %s".formatString(
        "Swipe right to navigate inner views", if (accessibleView.isEnabled) {
          super.hint ?: ""
        } else {
          ""
        }
      )
    }
  }

}
