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
   * A blank or missing accessibilityLabel counts as absent.
   */
  private fun hasAccessibilityLabel() =
    container.field.accessibilityLabel?.isNotBlank() == true

  override fun getContentTitle(): String {
    return if (hasAccessibilityLabel()) {
      super.getContentTitle()
    } else {
      ". ${this.formatString(
        "Container"
      )}"
    }
  }

  override fun getPrimaryLabel(): String? {
    return if (hasAccessibilityLabel()) {
      container.field.accessibilityLabel
    } else {
      null
    }
  }

  override fun getDescription(): String? {
    val layoutCount = container.field.fieldLayouts?.size ?: 0
    // Description lists inner fields only when there is no label and at least one field layout
    // exists.
    val inner = if (hasAccessibilityLabel() || layoutCount <= 0) { null } else {
      buildString {
        append(container.field.fieldLayouts?.get(0)?.containerFields?.joinToString(". ") { field ->
          if (!field.title.isNullOrBlank()) {
            // Each field's title is preferred; its text is used when the title is blank.
            field.title
          } else {
            field.text
          }
        })
        // Appended directly after the list without a separator.
        append(if (!accessibleView.isEnabled) {
          this@ContainerAccessibility.formatString(
            "Disabled"
          )
        } else {
          ""
        })
      }
    }
    return inner
  }

  override fun getHint(): String? {
    return if (hasAccessibilityLabel()) {
      super.getHint()
    } else {
      // Without a label, the navigation hint always comes first; the inherited hint follows only
      // when enabled.
      formatString(
        "%s. %s", "Swipe right to navigate inner views", if (accessibleView.isEnabled) {
          super.getHint() ?: ""
        } else {
          ""
        }
      )
    }
  }

}
