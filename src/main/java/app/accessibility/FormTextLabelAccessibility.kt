/*
 * Describes a text label field with the outer view as the one accessible node. Actionable fields
 * add the button word, fax labels add a prefix, and the secondary label is the first non-blank
 * text from several sources. The hint depends on the field's action and links.
 */
package app.accessibility

import android.view.View
import app.ui.titleContainsLinkText
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView

/**
 * A handler to provide accessibility markers for form text label fields.
 */
open class FormTextLabelAccessibility(
	view: View,
	field: Field2?,
	private val labelView: FormTextLabelTextView?,
) : FieldAccessibility<View>(view, field) {
	/**
	 * Hiding the inner label leaves the container as the node that speaks the label text, which
	 * secondaryLabel reads from labelView.
	 */
	init {
		view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
		labelView?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
	}


	override val contentTitle: String? get() = this.field?.takeIf { it.action != null || it.clickActionListener != null }?.run {
		"button".formatString()
	}


	override val primaryLabel: String? get() = this.field?.run {
		if (params.contains("TDFieldOptionLabelFax")) {
			"${"Fax number".formatString()}\n"
		} else {
			""
		}
	}


	/**
	 * Order is accessibility label, title, label view text, name, then the host's own text when it
	 * is a FormTextLabelTextView; all blank gives null.
	 */
	override val secondaryLabel: String? get() = this.field?.run {
		val textLabel = labelView?.text?.toString()

		sequence<String?> {
			yield(accessibilityLabel)
			yield(title)
			yield(textLabel)
			yield(name)
			(view as? FormTextLabelTextView)?.let { yield(it.text.toString()) }
		}
			.filterNotNull()
			.firstNotNullOfOrNull { it.takeIf { !it.isNullOrBlank() } }
			?.takeIf { it.isNotBlank() }
	}


	override val hint: String? get() = this.field?.run {
		when {
			action != null || clickActionListener != null -> "Double tap to activate".formatString()
			title != null && links?.isNotEmpty() == true -> {
				// A single link whose text matches the label, ignoring case, activates directly; a
				// link found in the title, or several links, offers the menu.
				if (links.size == 1 && labelView != null && links[0].string.equals(labelView.text.toString(), ignoreCase = true)) {
					"Double tap to activate".formatString()
				} else if (links.any { link -> link.url != "http://bold" && titleContainsLinkText(field = this@run, link) } || links.size > 1) {
					"Double tap and hold for links menu".formatString()
				} else null
			}
			// Reached only when title is null or links is empty, so this covers untitled fields
			// with two or more links.
			links != null && links.size > 1 -> "Double tap and hold for links menu".formatString()
			else -> null
		}
	}
}
