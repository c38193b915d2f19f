/*
 * Shows a form field's title as a styled label that can contain bold text and tappable links. It
 * routes touches to the field's click listener, to its links or to a parent form container. The
 * style object built from the field sets color, alignment, margins, line limits and fonts. Every
 * setText stores the plain text, adds any helper text, passes the result to the base view, and
 * then runs the span pass over the text the base view holds, followed by font styling. While a
 * voice assistant is active, links open from a context menu, and a direct click opens a single
 * link whose text matches the field text. A decorator draws behind and in front of the text.
 */
package com.gardafen.members.sdk.views.form.text.label

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.ContextMenu
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat

import app.accessibility.FormTextLabelAccessibility2
import app.db.Dimens
import app.db.DrawableIds
import app.db.ViewIds
import app.ui.DimensionUtils
import app.format2.applyPadding
import app.format2.localize
import app.format2.toStringOrEmpty
import app.layout.FontFamily
import app.layout.HeadingTextStyles
import app.layout.ParagraphTextStyles
import app.layout.TextAlignment2
import app.layout.applyLayoutStyle
import app.layout.TextTypography
import app.layout.toTextStyle
import app.screens.ControllerActions
import app.ui.AppUtils
import app.ui.ClickSelectMovementMethod
import app.ui.ColorUtils
import app.ui.CustomTypefaceSpan
import app.ui.ErrorDisplay
import app.ui.FontFactory
import app.ui.FormField
import app.ui.SpanTouchMovementMethod
import app.ui.titleContainsLinkText

import com.gardafen.members.sdk.MainActivity as ActivityBase
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.Layout2
import com.gardafen.members.sdk.data.Link
import com.gardafen.members.sdk.data.TextStyle
import com.gardafen.members.sdk.views.FooterIconButton
import com.gardafen.members.sdk.views.FormFieldView
import com.gardafen.members.sdk.views.FormFieldView2
import com.gardafen.members.sdk.views.HighlightableLinkSpan
import com.gardafen.members.sdk.views.calendar.SelectionHeader

import fields.FieldView
import fields.TextFieldStyle

import java.util.ArrayList
import java.util.Locale

import properties.AccessibilityTarget

import app.events.ControllerProperty

import app.decoration.FieldDecorator
import app.drawable.LabelDrawable

/**
 * Form control which displays text with formatting. Bold text can be set with [setBold].
 */
open class FormTextLabelTextView : AppCompatTextView, FormField, AccessibilityTarget, ErrorDisplay, LabelDrawable {

	/**
	 * Built from the field, or with a null field in the XML-style constructors. setBold and
	 * setTextColor change it later.
	 */
	private val labelStyle: TextFieldStyle
	/**
	 * Text as last set, after uppercasing but before helper text is appended. getText returns it,
	 * setHelperText re-sends it, and action links display it directly.
	 */
	private var displayText: CharSequence = ""
	private var helperText: CharSequence? = null
	private var field: Field2? = null
	private var errorStatus = false
	/**
	 * Receives layouts through setLayout and paints before and after the text in onDraw.
	 */
	private val labelDrawHelper = FieldDecorator(this as LabelDrawable)
	/**
	 * Set only by the controller constructor. The field-linked branches of applyLinkSpans add
	 * spans only when it is non-null.
	 */
	private var linkActionHandler: ControllerActions? = null

	/**
	 * Base view text, including the helper suffix and any spans, unlike the overridden getText.
	 */
	private val fullText: CharSequence
		get() {
			return super.getText()
		}

	constructor(context: Context) : this(context, null)

	constructor(context: Context, attrs: AttributeSet?) : this(
		context,
		attrs,
		android.R.attr.textViewStyle
	)

	/**
	 * Used for XML inflation. Before Android O a background resource is set, and the accessibility
	 * delegate starts with no field.
	 */
	constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
		context,
		attrs,
		defStyle
	) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			setBackgroundResource(DrawableIds.labelBackground)
		}

		labelStyle = TextFieldStyle(context, null)

		setFormTextLabelAccessibilityDelegate(null)
	}

	/**
	 * The field constructor runs first, so its setText call happens while linkActionHandler is
	 * still null and the field-linked span branches are skipped. When the style has links, the
	 * text returned by AppUtils.setLinks becomes displayText.
	 */
	constructor(context: ActivityBase, field: Field2, vc: ControllerActions)
			: this(context, field) {

		linkActionHandler = vc

		if (labelStyle.hasLinks) {
			displayText = AppUtils.setLinks(field, this, 0xFF0060FC.toInt(), vc, context)
		}
	}

	/**
	 * Links the field and view both ways before building the style, so the style and setText can
	 * read the field.
	 */
	constructor(context: Context, field: Field2) : super(context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			setBackgroundResource(DrawableIds.labelBackground)
		}

		this.field = field
		field.view = this

		labelStyle = TextFieldStyle(context, field)

		// Goes through the overridden setText, so capitalization, helper text, spans and font all
		// apply here.
		setText(labelStyle.title.toStringOrEmpty())

		applyFont()

		this.gravity = when (labelStyle.textAlignment) {
			TextAlignment2.LEFT -> Gravity.START
			TextAlignment2.CENTER -> Gravity.CENTER_HORIZONTAL
			TextAlignment2.RIGHT -> Gravity.END
		}

		// Footer fields get no horizontal margin. Other fields get the label margin on both sides.
		var margin = 0
		if (!field.isFooter) {
			margin = context.resources
				.getDimensionPixelSize(Dimens.labelHorizontalMargin)
		}
		val params = LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		)
		params.setMargins(margin, 0, margin, 0)
		layoutParams = params

		// Must follow the LinearLayout params, because single-line or same-line labels replace
		// them with RelativeLayout params and so lose the margins.
		applyLayoutParams()

		applyMaxLines()

		labelStyle.layout?.let { l -> this.setLayout(l, false) }
		labelStyle.innerPadding?.let { p -> applyPadding(p) }

		// An explicit click listener wins. Otherwise a link opens only under the voice assistant,
		// and only when there is exactly one link whose string equals the field text ignoring
		// case, such as link "Help" with text "help".
		setOnClickListener { view ->
			val listener = field.clickActionListener
			if (listener != null) {
				listener.onClick(field)
			} else if (canHandleLinks()) {
				val clickActionTitle = field.title
				val links = field.links

				if (clickActionTitle != null && links != null && links.isNotEmpty()
					&& links.size == 1
					&& links[0].string.equals(field.text.toString(), ignoreCase = true)
				) {
					linkActionHandler!!.openUrl(links[0].url)
				}
			}
		}

		val action: Action? = field.action
		val hasAction = (action != null || field.clickActionListener != null)

		val focusable = if (hasAction && !action?.type.isNullOrEmpty()) {
			true
		} else {
			val links = field.links
			val hasLink = field.title != null && links != null && links.isNotEmpty()

			hasLink && links!!.any {
				it.url != "http://bold" &&
						titleContainsLinkText(field, it)
			}
		}
		this.isFocusable = focusable

		setFormTextLabelAccessibilityDelegate(field)
	}

	//  <editor-fold desc="Private methods">
	private fun applyLinkSpans() {
		// Empty text has nothing to span.
		if (fullText.isEmpty()) {
			return
		}

		// The span is built from the base text, so it includes any helper suffix.
		var span: Spannable = SpannableString(fullText)

		field?.let { field ->

			field.links?.let { linkList ->

				for (link in linkList) {
					val url = link.url ?: continue

					if (url == "http://bold" && field.title.contains(link.string)) {
						this.movementMethod = LinkMovementMethod.getInstance()

						// indexOf is case-sensitive and finds only the first match. In "Pay now,
						// pay later" the link "pay" starts at 9, so "Pay" at 0 stays plain.
						val index = span.toString().indexOf(link.string)
						if (index != -1) {
							span.setSpan(
								CustomTypefaceSpan(
									FontFactory.fieldBodyFont()
										.inBold().typeface
								), index, (index + link.string.length),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
							)
						}

					} else if (url.startsWith("http://gardafen/action/call")
						|| url.startsWith("http://gardafen/action/screen")
					) {

						// Action links show the display text as it is and end the span pass
						this.movementMethod = ClickSelectMovementMethod.getInstance()

						// Shows displayText without the helper suffix and without the spans built
						// so far. The remaining links and the final setText are skipped.
						super.setText(displayText, TextView.BufferType.SPANNABLE)
						return

					} else if (link.field?.params?.contains("TDFieldOptionIsLink") == true
						&& linkActionHandler != null
						&& field.links!!.size == 1
					) {
						this.movementMethod = SpanTouchMovementMethod()

						span = SpannableString(link.string)

						val onTouch: HighlightableLinkSpan =
							object : HighlightableLinkSpan(0xFF0060FC.toInt()) {
								override fun onClick(view: View) {
									// Opens the URL only when canHandleLinks is false. Under the
									// voice assistant, links open from the context menu instead.
									if (!canHandleLinks()) {
										linkActionHandler!!.openUrl(link.url)
									}
								}
							}

						// The string is searched in itself, so the span always covers the whole
						// text from 0.
						val index = span.toString().indexOf(link.string)

						span.setSpan(
							onTouch, index, (index + link.string.length),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
						)

					} else if ((link.field != null) && (linkActionHandler != null)) {

						if (field.title.contains(link.string)) {
							this.movementMethod = SpanTouchMovementMethod()

							val onTouch: HighlightableLinkSpan = object :
								HighlightableLinkSpan(labelStyle.textColor) {
								override fun onClick(view: View) {
									if (!canHandleLinks()) {
										linkActionHandler!!.openUrl(link.url)
									}
								}
							}

							val index = span.toString().indexOf(link.string)
							if (index != -1) {
								span.setSpan(
									onTouch, index, (index + link.string.length),
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
								)
							}
						}
					}
				}
			}
		}

		// Calls super so the override's capitalization, helper appending and span pass do not run
		// again.
		super.setText(span, TextView.BufferType.SPANNABLE)
	}

	private fun applyMaxLines() {

		// Truncates with an ellipsis only when limitLines is set and maxLines is non-null.
		if (labelStyle.limitLines) {
			val numberOfLines = labelStyle.maxLines

			numberOfLines?.let { count ->
				this.setMaxLines(count.toInt())
				this.ellipsize = TextUtils.TruncateAt.END
			}
		}
	}

	private fun applyLayoutParams() {

		// Wrap-content params. Right-aligned labels are pinned to the parent's right edge.
		if (labelStyle.singleLine || labelStyle.sameLine) {
			val params = RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
			)

			if (labelStyle.rightAligned) {
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
			}

			layoutParams = params
		}
	}

	/**
	 * Whether this view takes part in touch handling.
	 */
	private fun shouldHandleTouch(): Boolean {
		// Any click listener, any link or a known container parent makes the view take touches.
		// Otherwise touches go unhandled.
		val clickActionListener = field
			?.clickActionListener
		val hasClickLink =
			(clickActionListener != null || canHandleLinks()
					|| (field?.links?.size ?: 0) > 0)

		val isChildOfFormItem = (parent is FormFieldView
				|| parent is FormFieldView2)

		val isFieldChildOfFormItem = (parent is FieldView
				|| parent is FooterIconButton
				|| parent is SelectionHeader)

		val isStepFieldDeliverViewChildOfFormItem = (parent is RelativeLayout
				&& (parent as RelativeLayout).id == ViewIds.stepFieldDeliverView)
		val isStepFieldIconViewChildOfFormItem = (parent is LinearLayout
				&& (parent as LinearLayout).id == ViewIds.stepFieldIconView)

		return when {
			hasClickLink -> true
			isChildOfFormItem -> true
			isFieldChildOfFormItem -> true
			isStepFieldDeliverViewChildOfFormItem -> true
			isStepFieldIconViewChildOfFormItem -> true
			else -> false
		}
	}

	fun applyFont() {

		// super is used so the stored style color is not rewritten.
		super.setTextColor(labelStyle.textColor)

		// Fields with a valid layout take their text style from that layout
		val styler = field?.takeIf { FontFamily.hasTypographyData(it) }
			?.layout

		styler?.let { layout ->
			applyLayoutStyle(this, layout)
		} ?: run {

			var textTypography: TextTypography = ParagraphTextStyles.bodyRegular
			if (labelStyle.headerFont) {
				textTypography = HeadingTextStyles.titleMedium
			}

			// The line height is set only when the typography defines one.
			val heightInPixels = textTypography.lineHeight?.let {
				DimensionUtils.dpToPx(it.toInt())
			}

			val lineHeightInPixels = heightInPixels?.toInt()
			lineHeightInPixels?.let { height ->
				TextViewCompat.setLineHeight(this, height)
			}

			var textStyle = textTypography.toTextStyle()
			// labelStyle.bold is read only in this branch. Fields styled from their layout ignore
			// it.
			if (labelStyle.bold) {
				textStyle = textStyle.inBold()
			}

			if (TextStyle.limitFontScale(field)) {
				TextStyle.setFont(this, textStyle, 1.2f)
			} else {
				TextStyle.setFont(this, textStyle)
			}
		}
	}

	//  </editor-fold>
	// <editor-fold desc="View overrides">
	override fun applyProperty(property: ControllerProperty): Boolean {
		// TEXT updates both the shown text and the field title, then rebuilds the accessibility
		// delegate so it reads the new title. It returns true when the property is handled and
		// false for other types.
		when (property.type) {
			ControllerProperty.Type.TEXT -> {
				val value = property.value
				setText(value)
				field!!.title = value
				ViewCompat.setAccessibilityDelegate(
					this,
					FormTextLabelAccessibility2(this, field)
				)
				return true
			}

			else -> return false
		}
	}

	/**
	 * Under the voice assistant, the menu is replaced with one entry per non-bold link plus Close,
	 * and the activity is marked as having a menu open.
	 */
	override fun onCreateContextMenu(menu: ContextMenu) {
		if (SdkCore.isVoiceAssistantActive() && field!!.links.size > 0) {
			(context as ActivityBase).apply {
				contextMenuOpen = true
				refreshMenu()
			}

			menu.clear()

			val filteredLinks: MutableList<Link> = ArrayList()
			for (link in field!!.links) {
				if (link.url != "http://bold") {
					filteredLinks.add(link)
				}
			}

			if (filteredLinks.isNotEmpty()) {
				menu.setHeaderTitle("Links".localize())

				for (link in filteredLinks) {
					menu.add(link.string)
						.setOnMenuItemClickListener { item ->
							linkActionHandler!!.openUrl(link.url)
							true
						}
				}

				menu.add("Close".localize()).setOnMenuItemClickListener {
					menu.close()
					true
				}
			}

			// The announcement is made even when filtering leaves no links.
			announceForAccessibility("Links menu open".localize())
		}

		super.onCreateContextMenu(menu)
	}

	override fun onDraw(canvas: Canvas) {
		labelDrawHelper.drawBackground(canvas)

		super.onDraw(canvas)
		labelDrawHelper.drawForeground(canvas)
	}

	@SuppressLint("ClickableViewAccessibility")
	override fun onTouchEvent(event: MotionEvent): Boolean {

		// Disabled or non-participating labels do not consume the event.
		if (!isEnabled || !shouldHandleTouch()) {
			return false
		}

		// Custom handling runs only with no field, or with a click listener and no links. Link
		// touches fall through to the movement method.
		if (field == null
			|| (field!!.links.size == 0 && field!!.clickActionListener != null)) {
			if (parent is FormFieldView
				|| parent is FormFieldView2
			) {
				return super.onTouchEvent(event)
			}

			if (parent is RelativeLayout &&
				(parent as RelativeLayout).id == ViewIds.stepFieldDeliverView
			) {
				return super.onTouchEvent(event)
			}
			// Down and move show the opaque form of the style color, and any other action restores
			// the style color. Using super keeps the style color unchanged.
			if (event.action == MotionEvent.ACTION_DOWN
				|| event.action == MotionEvent.ACTION_MOVE
			) {

				super.setTextColor(ColorUtils.toOpaque(labelStyle.textColor))
			} else {

				// reset
				super.setTextColor(labelStyle.textColor)
			}
			if (event.action == MotionEvent.ACTION_UP) {
				// callOnClick reaches the listener set in the constructor.
				callOnClick()
			}
			if (parent is FieldView) {
				(parent as FieldView).handleTouch(event, false)
			} else if (parent is FooterIconButton) {
				(parent as FooterIconButton).onTouchEvent(event)
			}
			// Consumes the whole gesture after forwarding it to a FieldView or FooterIconButton
			// parent.
			return true
		}
		return super.onTouchEvent(event)
	}

	//	</editor-fold>
	//  <editor-fold desc="Other">
	/**
	 * Makes the text bold or non-bold.
	 */
	fun setBold(bold: Boolean) {
		// Changes the style, then restyles the text.
		labelStyle.bold = bold
		applyFont()
	}

	fun setHelperText(helperText: CharSequence?) {
		this.helperText = helperText

		// Applies at once only when text already exists, so "Email" with helper "optional" becomes
		// "Email (optional)". Otherwise it waits for the next setText.
		if (!TextUtils.isEmpty(displayText)) {
			setText(displayText)
		}
	}

	fun getHelperText(): CharSequence? {
		return helperText
	}

	override fun setLayerType(layerType: Int, paint: Paint?) {

		// Fields with the markdown option keep their current layer type.
		val isLayerTypeEnabled =
			(field?.params?.contains("TDFieldOptionMarkdown")) ?: false

		// Markdown fields ignore layer type changes
		if (isLayerTypeEnabled) {
			return
		} else {
			super.setLayerType(layerType, paint)
		}
	}

	override fun setText(text: CharSequence, type: TextView.BufferType) {
		var text = text

		if (!TextUtils.isEmpty(text)) {

			// Only the main text is uppercased. With the helper "required", "name" becomes "NAME
			// (required)".
			if (labelStyle.capitalizeCharacters) {
				text = text.toString().uppercase(Locale.getDefault())
			}

			displayText = text

			text = if (!helperText.isNullOrBlank()) {
				String.format("%s (%s)", displayText, helperText)
			} else {
				displayText
			}
		} else {
			// Empty text is stored without the helper suffix.
			displayText = text
		}

		super.setText(text, type)

		applyLinkSpans()

		// Blank results such as "  " skip restyling.
		if (!text.isBlank()) {
			applyFont()
		}
	}

	override fun setTextColor(color: Int) {
		super.setTextColor(color)

		// Stores the color so applyFont and the touch reset restore it.
		labelStyle.textColor = color
	}

	//  </editor-fold>
	// <editor-fold desc="LabelDecorator">
	override fun setLayout(layout: Layout2, bLabel: Boolean) {
		labelDrawHelper.setLayout(layout, bLabel)
	}
	//  </editor-fold>
	// <editor-fold desc="FormField">
	override fun getField(): Field2? {
		return field
	}

	/**
	 * A label carries no value: the getter returns null, and setFieldValue and clear do nothing.
	 */
	override fun getFieldValue(): String? {
		return null
	}

	override fun setFieldValue(value: Any) {}

	override fun getBottomMargin(): Int {
		return resources.getDimensionPixelSize(Dimens.labelBottomMargin)
	}

	override fun clear() {}

	/**
	 * Returns the plain text, without spans or helper suffix.
	 */
	override fun getText(): CharSequence {
		return displayText.toString()
	}

	override fun update() {
		applyFont()
	}
	// </editor-fold>
	// <editor-fold desc="ErrorDisplay">
	override fun setErrorStatus(hasError: Boolean) {
		// Only recorded and reported through hasError. It causes no visual change here.
		errorStatus = hasError
	}

	override fun setErrorMessage(errorMessage: String?) {
		super<ErrorDisplay>.setErrorMessage(errorMessage)
	}

	override fun hasError(): Boolean {
		return errorStatus
	}
	//  </editor-fold>
	// <editor-fold desc="Accessibility">
	fun setFormTextLabelAccessibilityDelegate(field: Field2?) {
		val a11y = FormTextLabelAccessibility2(this, field)

		ViewCompat.setAccessibilityDelegate(this, a11y)
	}

	/**
	 * True only while a voice assistant is active and the field has at least one link. A null
	 * field gives false.
	 */
	fun canHandleLinks(): Boolean {
		if (SdkCore.isVoiceAssistantActive()) {
			val links = field?.links

			return links != null && links.size > 0
		}

		return false
	}

	/**
	 * Re-runs the span pass on the text currently shown, with no capitalization or helper changes.
	 */
	fun refreshSpans() {
		applyLinkSpans()
	}
}
