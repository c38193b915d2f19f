/*
 * Shows a form field made of a calendar picker with a time-slot grid below it, plus an error row,
 * and builds its date rules from the field's JSON data. A subclass supplies the layout resource,
 * the parser for its date model type and the field value accessors. initViews inflates that
 * layout, parses "field_data" into calendarDataModel and wires the picker to the model's start and
 * end dates and its per-date selectable check. showVisitTimes, showTimeSelection and
 * hideTimeSelection reveal or hide the time section, and setErrorStatus recolors the title, frame
 * and grid from the missing-date and missing-time checks. initViews must run before anything reads
 * calendarDataModel, because that property is lateinit.
 */
package com.gardafen.members.sdk.views.calendar

import android.annotation.SuppressLint
import android.graphics.Color
import android.transition.TransitionManager
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.db.ViewIds
import app.fields.DateFieldBase
import app.ui.DimensionUtils
import app.format2.applyTypography
import app.format2.localize
import app.format2.setBackgroundState
import app.layout.CaptionTextStyles
import app.screens.ControllerActions
import app.ui.AnimatedStateDrawable
import app.ui.CalendarUtils
import app.ui.FieldErrorState
import app.ui.FocusViewUtils
import app.ui.FormField
import app.ui.FormFieldValidator
import com.gardafen.members.sdk.MainActivity as MainActivity2
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.views.FormErrorModel
import com.gardafen.members.sdk.views.TDCalendarPicker
import org.json.JSONObject
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

abstract class CalendarFieldView<T : DateFieldBase>(
	activityBase: MainActivity2,
	field: Field2,
	baseViewController: ControllerActions
) : FrameLayout(activityBase), FormField, FormFieldValidator {
	private val activity = activityBase
	private val formField = field
	private val fieldValidator = FieldErrorState(field)
	/**
	 * One time zone, taken from the controller, is shared by dayFormat, the model parser and the
	 * picker, so dates are parsed, shown and selected in the same zone.
	 */
	protected val targetTimeZone: TimeZone = CalendarUtils.getTimeZone(baseViewController)
	/**
	 * Reading this before initViews throws UninitializedPropertyAccessException; the picker's
	 * selectable filter reads it on every date check.
	 */
	protected lateinit var calendarDataModel: T

	private val dayFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).apply {
		timeZone = targetTimeZone
	}

	// Nearest ancestor marked as scene root, or the direct parent as a fallback
	protected val sceneRootForTransition: ViewGroup? by lazy {
		// The lazy block runs on first access and the result is then cached; the safe cast gives
		// null when the parent is not a ViewGroup.
		FocusViewUtils.findAncestorById(this, ViewIds.sceneRoot) ?: parent as? ViewGroup
	}

	private var errorStatus = false

	private var pickerFrame: FrameLayout? = null
	private var titleView: TextView? = null
	private var visitTimesView: TextView? = null
	private var timesContainer: LinearLayout? = null
	private var errorTextView: TextView? = null

	protected var calendarPickerView: TDCalendarPicker? = null
	protected var timeSelectionGrid: SelectionGrid? = null

	/**
	 * Registers DEFAULT and ERROR states on one drawable; the error state copies every other value
	 * from the basic state.
	 */
	private fun createStateBackground(): AnimatedStateDrawable {
		val basic = AnimatedStateDrawable.ViewState(
			fillColor = Color.WHITE,
			strokeColor = 0xFF919393.toInt(),
			strokeWidth = DimensionUtils.dpToPx(1f),
			cornerRadius = DimensionUtils.dpToPx(8f)
		)

		val error = basic.copy(strokeColor = 0xFFC9311A.toInt())

		return AnimatedStateDrawable().apply {
			putViewState(AnimatedStateDrawable.ButtonState.DEFAULT, basic)
			putViewState(AnimatedStateDrawable.ButtonState.ERROR, error)
		}
	}

	protected abstract val layout: Int

	protected abstract fun parseCalendarDataModel(json: JSONObject, timeZone: TimeZone): T

	abstract override fun getFieldValue(): Any?

	abstract override fun setFieldValue(value: Any?)

	override fun clear() {
		// no-op
	}

	override fun getField(): Field2 {
		return formField
	}

	override fun isValid(): Boolean {
		return super<FormFieldValidator>.isValid()
	}

	override val fieldErrorMessage: String?
		get() = super<FormFieldValidator>.fieldErrorMessage

	override fun update() {
		// no-op
	}

	/**
	 * beginDelayedTransition animates the layout changes made after this call, so callers invoke
	 * it before changing visibility; without a scene root nothing is animated.
	 */
	protected open fun transitionLayout() {
		sceneRootForTransition?.also {
			TransitionManager.beginDelayedTransition(it)
		}
	}

	fun hideTimeSelection() {
		transitionLayout()

		// Clearing the selection keeps a hidden grid from still reporting an earlier choice.
		timeSelectionGrid?.clearSelection()

		visitTimesView?.visibility = GONE
		timeSelectionGrid?.visibility = GONE
	}

	/**
	 * This does not reveal visitTimesView; showVisitTimes does that separately.
	 */
	fun showTimeSelection() {
		transitionLayout()

		timeSelectionGrid?.visibility = VISIBLE
	}

	@SuppressLint("SetTextI18n")
	fun showVisitTimes(date: Date) {
		visitTimesView?.also { tv ->
			tv.visibility = VISIBLE
			// The date is formatted with the device locale's medium style, in
			// targetTimeZone, because dayFormat is set to that time zone.
			tv.text = "Visit times for %s*".localize(dayFormat.format(date))
		}
	}

	override val formErrorModel: FormErrorModel
		get() = FormErrorModel(formField, errorTitle ?: formField.name)

	protected open fun isSelectedDateMissing(showError: Boolean): Boolean {
		// When showError is false this is always false, so clearing errors restores normal colors.
		// With showError true and no picker, null == null makes the date count as missing.
		return showError && calendarPickerView?.selectedDate == null
	}

	protected open fun isTimeMissing(showError: Boolean): Boolean {
		// Unlike the date check, a missing grid gives null == false, which is false, so no time
		// error is shown.
		return showError && timeSelectionGrid?.hasSelection() == false
	}

	override fun getBottomMargin(): Int {
		return 0
	}

	protected open val errorTitle: String?
		get() = "Visit date".localize()

	override fun hasError(): Boolean {
		return errorStatus
	}

	@SuppressLint("SetTextI18n")
	fun initViews(activityBase: MainActivity2) {
		formField.view = this
		LayoutInflater.from(activityBase).inflate(layout, this)
		val json = formField.data["field_data"] as JSONObject
		calendarDataModel = parseCalendarDataModel(json, targetTimeZone)

		titleView = findViewById<TextView>(ViewIds.visitDateTitle)?.apply {
			text = "Visit date*".localize()
			setTextColor(0xFF565757.toInt())
			applyTypography(CaptionTextStyles.captionMedium)
		}

		pickerFrame = findViewById<FrameLayout>(ViewIds.calendarFrame).apply {
			val pad = DimensionUtils.dpToPx(16)
			setPadding(pad, pad, pad, pad)
			background = createStateBackground()
		}

		// Month navigation arrows
		val arrowL = findViewById<ImageView>(ViewIds.leftArrow)
		val arrowR = findViewById<ImageView>(ViewIds.rightArrow)

		calendarPickerView = findViewById<TDCalendarPicker>(ViewIds.calendarPicker)?.apply {
			setBackgroundColor(Color.TRANSPARENT)
			// Each candidate date is passed to the model, which decides whether it can be picked.
			setDateSelectableFilter { date ->
				calendarDataModel.isDateSelectable(date)
			}
			setupCalendar(
				activityBase,
				formField,
				calendarDataModel.startDate.time,
				calendarDataModel.endDate.time,
				targetTimeZone
			)

			// The navigation arrows are wired only when the layout contains both of them.
			if (arrowL != null && arrowR != null) {
				setNavigationButtons(arrowL, arrowR)
			}

			setDividerHeight(DimensionUtils.dpToPx(125))
			setSelection(0)
		}

		visitTimesView = findViewById<TextView>(ViewIds.visitTimesTitle)?.apply {
			visibility = GONE // hide until date is selected
			setTextColor(0xFF565757.toInt())
			applyTypography(CaptionTextStyles.captionMedium)
		}

		timeSelectionGrid = findViewById<SelectionGrid>(ViewIds.timeSelectionGrid)?.apply {
			visibility = GONE
			setSpacing(DimensionUtils.dpToPx(16), DimensionUtils.dpToPx(12))
		}

		timesContainer = findViewById<LinearLayout>(ViewIds.errorContainer)

		findViewById<ImageView>(ViewIds.errorIcon)?.also {
			it.setColorFilter(0xFFC9311A.toInt())
		}

		errorTextView = findViewById<TextView>(ViewIds.errorMessage)?.apply {
			setTextColor(0xFF181919.toInt())
			applyTypography(CaptionTextStyles.captionRegular)
		}
	}

	/**
	 * Recomputes the picker height whenever the bounds change; the non-null assertion requires the
	 * layout to contain the picker.
	 */
	override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
		super.onLayout(changed, left, top, right, bottom)
		if (changed) {
			findViewById<TDCalendarPicker>(ViewIds.calendarPicker)!!.updateHeight()
		}
	}

	override fun setErrorStatus(showError: Boolean) {
		// The flag is stored first because both missing checks below read errorStatus. Example:
		// showError true, a date picked, no time chosen gives a normal title and frame, an error
		// state on the grid, and a visible error row.
		errorStatus = showError
		if (!showError) {
			// Only clearing tells the activity to drop its error state; setting an error does not
			// call the activity.
			activity.clearErrorState()
		}

		val dateMissing = isSelectedDateMissing(errorStatus)

		titleView?.setTextColor(if (dateMissing) 0xFFC9311A.toInt() else 0xFF565757.toInt())
		pickerFrame?.setBackgroundState(dateMissing)

		val timeMissing = isTimeMissing(errorStatus)

		visitTimesView?.setTextColor(if (timeMissing) 0xFFC9311A.toInt() else 0xFF565757.toInt())
		timeSelectionGrid?.setErrorStatus(timeMissing)

		// Only showing errors is animated; hiding the error row happens without a transition.
		if (errorStatus) {
			transitionLayout()
		}

		timesContainer?.also {
			it.visibility = if (errorStatus) VISIBLE else GONE
		}
	}

	override fun setErrorMessage(message: String?) {
		// A null message clears the text.
		errorTextView?.text = message
	}
}
