package com.gardafen.members.sdk.views.form.text.field.container

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.gardafen.members.sdk.MainActivity
import res.R
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.TextStyle
import com.gardafen.members.sdk.views.ObservableNumberPicker
import com.gardafen.members.sdk.views.form.text.field.container.FieldContainer.ItemChangedListener
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView
import factory.FieldIconFactory
import factory.PickerSpinnerFactory
import factory.validateFieldContainer
import app.ui.AppUtils
import app.ui.FontFactory
import app.ui.DebugLog
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import app.chat.BaseScreen
import app.ui.DimensionUtils
import app.format2.localizeOrEmpty
import kotlin.math.ceil

/**
 * Date and time picker form field.
 *
 * Displays the currently selected date/time value with a text label and provides a numeric-pickers
 * dialog for updating the value.  The dialog contains four [ObservableNumberPicker] wheels for day,
 * hour, minute, and AM/PM (or 24-hour) selection.  The left icon, status icons, and enable/disable
 * state follow the standard form field pattern.
 *
 * @param tdField Field configuration and action data from the server response.
 * @param mainAct Reference to the main activity.
 * @param controller Controller of the screen hosting this field.
 * */
class DateTimePickerField(
	tdField: Field2,
	mainAct: MainActivity,
	controller: BaseScreen?
) : BaseTextFieldContainer(tdField, mainAct, controller), TimedFormField {

	/** Listener notified when the field value has been updated by the user. */
	private var changedListener: ItemChangedListener? = null

	/** Unlocalized form of the last value assigned to [text]. */
	private var baseText = ""

	// -----------------------------------------------------------------------------------------------------------------
	// Spinner data set fields
	// -----------------------------------------------------------------------------------------------------------------
	private var dayValues: Array<String> = emptyArray()
	private var dayLabels: Array<String> = emptyArray()
	private var hourValues: Array<String> = emptyArray()
	private var minuteValues: Array<String> = emptyArray()
	private var amPmValues: Array<String> = emptyArray()
	private var amPmLabels: Array<String> = emptyArray()

	// -----------------------------------------------------------------------------------------------------------------
	// Time configuration fields
	// -----------------------------------------------------------------------------------------------------------------
	private var minHour = 0
	private var maxHour = 0

	/** Time interval (in seconds) added to the current time when computing the minimum schedulable time. */
	private var timeInterval = 0f
	private var dateText: String? = null
	private var instructionText: String? = null
	private var nextAvailableOption = false

	/** Whether 24-hour (military) time format is used. */
	var has24HoursFormat = false
		private set

	// -----------------------------------------------------------------------------------------------------------------
	// UI reference fields
	// -----------------------------------------------------------------------------------------------------------------
	/** Dialog view that dismisses the dialog when clicked.  Null until the dialog has been opened. */
	private var titleTextView: TextView? = null

	/** Dialog title view showing the instruction text.  Null until the dialog has been opened. */
	private var instructionTextView: TextView? = null

	/** Day wheel picker. */
	private var dayPicker: ObservableNumberPicker? = null

	/** Hour wheel picker. */
	private var hourPicker: ObservableNumberPicker? = null

	/** Minute wheel picker. */
	private var minutePicker: ObservableNumberPicker? = null

	/** AM/PM wheel picker (not used in 24-hour mode). */
	private var amPmPicker: ObservableNumberPicker? = null

	/** Number of hours in one picker cycle (12 for 12-hour format, 24 for 24-hour format). */
	private var cycleLength = 0

	/** Minute value at which the hour rolls forward to the next one. */
	private var minuteThreshold = 0

	/** Date/time label displayed on the field container. */
	var datePickerTextView: FormTextLabelTextView? = null
		private set

	/** Click listener for the text view.  Opens [showDatePicker] when the field is clicked and editable. */
	private val clickListener = object : View.OnClickListener {
		override fun onClick(v: View) {
			DebugLog.debug(this, "Field clicked ${tdField.name}")
			// The picker opens only for fields marked as date pickers that are not view-only.
			// Locked fields still reach this check, because only isEnabled guards them.
			if (tdField.params?.contains("TDFieldOptionDatePicker") == true && tdField.params?.contains("TDFieldOptionViewOnly") != true) {
				showDatePicker()
			}
		}
	}

	/** Index of the selected day, used when setting up the picker. */
	private var selectedDayIndex = -1

	/** Index of the selected hour, used when setting up the picker. */
	private var selectedHourIndex = -1

	/** Index of the selected minute, used when setting up the picker. */
	private var selectedMinuteIndex = -1

	/** Index of the selected AM/PM value, used when setting up the picker. */
	private var selectedAmPmIndex = -1

	// -----------------------------------------------------------------------------------------------------------------
	// Layout components
	// -----------------------------------------------------------------------------------------------------------------
	/** Returns the status icons container view (lock, required, etc.). */
	override val statusContainer: ViewGroup = FieldIconFactory.createSpacerLayout(context, resources)

	/** Returns the icon view that is rendered at the start of the field container. */
	override val leftIcon: ImageView = FieldIconFactory.createLinearIcon(context)

	/** The time zone identifier of the controller, or `null` when it is missing or blank. */
	val timeZone: String?
		get() {
			val timeZone = controller?.getTimeZone()
			// A blank time zone id is reported as null so callers need a single absent case.
			return if (timeZone == null || timeZone.isBlank()) null else timeZone
		}

	/** `1` when the ASAP entry occupies index 0 of [dayValues], `0` otherwise. */
	private val nextAvailableIndex: Int
		get() = if (nextAvailableOption) 1 else 0

	// -----------------------------------------------------------------------------------------------------------------
	// Public functions
	// -----------------------------------------------------------------------------------------------------------------
	/**
	 * Initializes the date/time picker field after construction.
	 * Parses field configuration, wires up the left icon and lock/status icons,
	 * applies view-only state and triggers validation.
	 */
	init {
		initFromField()
		addView(leftIcon)

		// add lock and required icon view
		statusContainer.addView(lockedIcon)
		addStatusIcons(statusContainer)

		// add status container into view
		addView(statusContainer)
		applyViewOnlyStatus()
		validateAsync()
		validateFieldContainer(this, tdField)
	}

	/**
	 * Configures the field from the field configuration and action data.
	 * Parses picker options (NextAvailable, 24HrFormat), time interval settings,
	 * initial text value, creates the display [TextView] and wires up the click listener.
	 */
	private fun initFromField() {
		// Check picker options
		if (tdField.params?.contains("TDFieldOptionNextAvailable") == true) {
			nextAvailableOption = true
		}
		if (tdField.params?.contains("TDFieldOption24HoursFormat") == true) {
			has24HoursFormat = true
		}

		// Check action data
		tdField.action?.data?.let { data ->
			minHour = data.optInt("minHour")
			maxHour = data.optInt("maxHour")
			timeInterval = data.optInt("schedule_delay").toFloat()
			instructionText = data.optString("instruction_text")
		} ?: run {
			minHour = 7
			maxHour = 21
			timeInterval = 3600f // 1 hour
			instructionText =
				(if (nextAvailableOption) "${"ASAP visits are 24/7.".localizeOrEmpty()} " else "") +
						"Scheduled visits are available between 7AM and 9PM, today or tomorrow, but no earlier than 1 hour from now.".localizeOrEmpty()
		}
		DebugLog.info(this@DateTimePickerField, "FormDatePicker, minHour: $minHour, maxHour: $maxHour, timeInterval: $timeInterval")

		// Set initial value
		if (tdField.text.isNotEmpty()) {
			dateText = tdField.text
		}

		// Create a text view label
		datePickerTextView = FormTextLabelTextView(context).apply {
			gravity = Gravity.CENTER_VERTICAL
		}

		// Set enable/disable status
		val isEditable = tdField.params?.contains("TDFieldOptionLocked") != true
				&& tdField.params?.contains("TDFieldOptionViewOnly") != true
		datePickerTextView!!.isEnabled = isEditable

		// Option arrays must exist before updateText, which indexes into them.
		initOptions()
		updateText()

		// Fill the remaining width of the row
		datePickerTextView!!.setPadding(DimensionUtils.dpToPx(12), 0, 0, 0)
		datePickerTextView!!.setOnClickListener(clickListener)
		datePickerTextView!!.layoutParams = LinearLayout.LayoutParams(
			0,
			ViewGroup.LayoutParams.MATCH_PARENT
		).apply {
			weight = 1f
		}

		// Add container and set as label target
		addView(datePickerTextView)
		// Ties the container's accessibility label to the text view. Because this reads the view
		// id, it must run after the view is created.
		setLabelFor(datePickerTextView!!.id)
	}

	/**
	 * Initializes day, hour, minute, and AM/PM value and label arrays based on picker options.
	 */
	private fun initOptions() {
		initDayOptions()
		initHourOptions()
	}

	/**
	 * Initializes day values and labels based on show day options.
	 * When next available is enabled, includes ASAP, Today, and Tomorrow options.
	 * Otherwise, includes only Today and Tomorrow.
	 */
	private fun initDayOptions() {
		if (nextAvailableOption) {
			dayValues = arrayOf("ASAP", "Today", "Tomorrow")
			dayLabels = arrayOf("ASAP".localizeOrEmpty(), "Today".localizeOrEmpty(), "Tomorrow".localizeOrEmpty())
		} else {
			dayValues = arrayOf("Today", "Tomorrow")
			dayLabels = arrayOf("Today".localizeOrEmpty(), "Tomorrow".localizeOrEmpty())
		}
	}

	/**
	 * Initializes hour, minute, and AM/PM values and labels based on 12-hour or 24-hour format selection.
	 * Sets up cycleLength, minuteThreshold, and option arrays for each picker component.
	 */
	private fun initHourOptions() {
		if (has24HoursFormat) {
			// Index 0 of every time array is a blank entry, used as the cleared state when ASAP is
			// chosen. The 24-hour list ends with "00" so midnight sorts after 23.
			hourValues = arrayOf(" ", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11",
					"12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "00")
			// In 24-hour mode the minutes step by 20, and the single blank AM/PM entry keeps that
			// picker inert.
			minuteValues = arrayOf(" ", "00", "20", "40")
			amPmValues = arrayOf(" ")
			amPmLabels = arrayOf(" ")
			cycleLength = 24
			minuteThreshold = 40
		} else {
			hourValues = arrayOf(" ", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12")
			minuteValues = arrayOf(" ", "00", "15", "30", "45")
			amPmValues = arrayOf(" ", "AM", "PM")
			amPmLabels = arrayOf(" ", SdkCore.listener.getLocalizedString("AM"), SdkCore.listener.getLocalizedString("PM"))
			cycleLength = 12
			minuteThreshold = 45
		}
	}

	/**
	 * Opens the number-picker dialog so the user can adjust the date/time value.
	 * Sends an accessibility event on show and notifies the controller after the dialog is closed.
	 */
	fun showDatePicker() {
		val mainHandler = Handler(Looper.getMainLooper())

		// Create dialog
		val dateDialog = Dialog(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar).apply {
			setContentView(R.layout.dialog_date_time_picker)
		}

		// Set dialog listener
		dateDialog.setOnShowListener {
			// The dialog's views may not be ready to take accessibility focus right at show, so
			// the focus event is posted with a delay.
			mainHandler.postDelayed({
				// Call accessibility event to focus on dialog
				dateDialog.findViewById<View>(R.id.datepicker_title)?.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
			}, 500L)
		}
		dateDialog.setOnDismissListener {
			mainHandler.postDelayed({
				// The controller is notified after a delay, which assumes the controller is
				// non-null whenever the dialog is open.
				controller!!.onDialogDismissed()
			}, 500L)
		}

		dateDialog.show()

		titleTextView = dateDialog.findViewById<TextView>(R.id.datepicker_done)?.apply {
			setOnClickListener {
				dateDialog.dismiss()
			}
			instructionTextView = dateDialog.findViewById<TextView>(R.id.datepicker_title)?.apply {
				text = instructionText
			}
		}

		// DAY PICKER
		dayPicker = PickerSpinnerFactory.setupDaySpinner(
			spinner = dateDialog.findViewById(R.id.datepicker_day),
			dayChoices = dayValues,
			dayChoicesLabels = dayLabels,
			selectedPosition = selectedDayIndex,
			style = -1710619,
			dateWasSelected = ::dateWasSelected
		)

		// HOUR PICKER
		hourPicker = PickerSpinnerFactory.setupHourSpinner(
			spinner = dateDialog.findViewById(R.id.datepicker_hour),
			hourChoices = hourValues,
			selectedPosition = selectedHourIndex,
			style = -1710619,
			dateWasSelected = ::dateWasSelected
		)

		// MINUTE PICKER
		minutePicker = PickerSpinnerFactory.setupMinuteSpinner(
			spinner = dateDialog.findViewById(R.id.datepicker_minute),
			minuteChoices = minuteValues,
			selectedPosition = selectedMinuteIndex,
			style = -1710619,
			dateWasSelected = ::dateWasSelected
		)

		// AM/PM PICKER
		amPmPicker = PickerSpinnerFactory.setupAmPmSpinner(
			spinner = dateDialog.findViewById(R.id.datepicker_amPm),
			amPmChoices = amPmValues,
			amPmChoicesLabels = amPmLabels,
			selectedPosition = selectedAmPmIndex,
			theme = -1710619,
			dateWasSelected = ::dateWasSelected
		)
	}

	/**
	 * Re-applies font styling on the dialog labels and all picker components.
	 */
	override fun onShow() {
		// Re-apply font styling to picker components
		titleTextView?.let { TextStyle.setFont(it, FontFactory.mediumFont()) }
		instructionTextView?.let { TextStyle.setFont(it, FontFactory.lightFont()) }

		dayPicker?.applyFont()
		hourPicker?.applyFont()
		minutePicker?.applyFont()
		amPmPicker?.applyFont()
	}

	/**
	 * Restores the picker selection from the stored date string and refreshes the label.
	 * A parsable date string selects its day, hour, minute and AM/PM; "As soon as possible" keeps the
	 * selection.  Without a value, the ASAP option is shown when available, otherwise the earliest
	 * schedulable time is selected.
	 */
	override fun onHide() {
		val dateVal = dateText
		if (dateVal != null && !dateVal.isBlank()) {
			// The ASAP text cannot be parsed as a date, so it keeps the current selection and only
			// refreshes the label.
			if (dateVal != "As soon as possible") {
				try {
					val parsedDate = AppUtils.parseDateTime(dateVal)
					val controllerTimeZone = controller!!.getTimeZone()
					// An unknown controller zone id falls back to the device default zone instead
					// of failing the restore.
					val zone = try {
						DateTimeZone.forID(controllerTimeZone)
					} catch (e: Exception) {
						DateTimeZone.getDefault()
					}
					val dateTime = parsedDate.withZone(zone)
					val today = DateTime(System.currentTimeMillis())

					// Day offset from today by day-of-year, shifted past the ASAP slot. Tomorrow
					// with ASAP enabled gives 1 + 1 = 2. Across a year boundary the difference is
					// negative, and the getOrElse fallback in getDay then picks the first entry.
					val dayIndex = dateTime.dayOfYear - today.dayOfYear + nextAvailableIndex
					val zeroIndex = indexOfValue("00", minuteValues)
					val minuteIndex = if (dateTime.minuteOfHour != 0)
						indexOfHour(dateTime.minuteOfHour, minuteValues)
					else
						zeroIndex
					val hourOfDay = dateTime.hourOfDay
					// The AM/PM label is derived from the 24-hour value before the hour is folded.
					// For example, 13:30 gives "PM" and picker hour 1.
					val pickerAmPm = amPmLabel(hourOfDay)
					val hourIndex = indexOfHour(toPickerHour(hourOfDay), hourValues)
					val amPmIndex = indexOfValue(pickerAmPm, amPmValues)
					selectedDayIndex = dayIndex
					selectedHourIndex = hourIndex
					selectedMinuteIndex = minuteIndex
					selectedAmPmIndex = amPmIndex
				} catch (e: Exception) {
					// Unsupported dateVal format, keep the previous selection
				}
			}
			updateText()
		} else if (nextAvailableOption) {
			updateText()
		} else {
			// default state
			val calendar = applyTimeInterval(DateTime(System.currentTimeMillis()))
			val offset = clampToMinHour(calendar.hourOfDay, calendar.minuteOfHour)
			val hour = offset[0]
			var minute = offset[1]

			val amPm = amPmLabel(hour)
			val pickerHour = toPickerHour(hour)
			var hrIndex = indexOfHour(pickerHour, hourValues)
			// Maps minutes onto the first slot at or after them, past the blank entry; the "00" index
			// set for the minimum hour stays "00". For example, 31 gives ceil(2.07) + 1 = 4, "45".
			var minIndex = if (minute == zeroMinuteIndex()) minute
				else ceil(minute / (60f / (minuteValues.size - 1))).toInt() + 1
			var amPmIndex = amPmToIndex(amPm)

			val maxAmPm = amPmLabel(maxHour)
			val maxHrIndex = indexOfHour(toPickerHour(maxHour), hourValues)

			// Later than the maximum hour: select tomorrow at the minimum hour
			if (amPmToIndex(maxAmPm) == amPmIndex && pickerHour != cycleLength
				&& (hrIndex == maxHrIndex && minute != 0 || maxHrIndex < hrIndex)
			) {
				val minAmPm = amPmLabel(minHour)
				val minPickerHour = toPickerHour(minHour)
				selectedDayIndex = indexOfValue("Tomorrow", dayValues)
				hrIndex = indexOfHour(minPickerHour, hourValues)
				amPmIndex = amPmToIndex(minAmPm)
				minute = zeroMinuteIndex()
				minIndex = zeroMinuteIndex()
			}

			var selectedMinute = zeroMinuteIndex()
			var rolledAmPmIndex = amPmToIndex("PM")
			// minuteThreshold is the last minute entry (45 or 40). At or past it, no later slot
			// exists in the current hour, so the hour advances.
			if (minute >= minuteThreshold) {
				// Roll forward to the next hour
				hrIndex++
				if (hrIndex == hourValues.size) {
					hrIndex = indexOfHour(1, hourValues)
				}
				// Only at the last hour of the cycle (11 in 12-hour mode) does the roll cross the
				// AM/PM boundary. From AM that selects PM; from PM it means the next day, so AM is selected.
				if (pickerHour == cycleLength - 1) {
					if (amPm != "AM") {
						selectedDayIndex = indexOfValue("Tomorrow", dayValues)
						rolledAmPmIndex = amPmToIndex("AM")
					}
					minute = zeroMinuteIndex()
					amPmIndex = rolledAmPmIndex
				}
			} else {
				selectedMinute = minIndex
			}

			selectedHourIndex = hrIndex
			selectedMinuteIndex = selectedMinute
			selectedAmPmIndex = amPmIndex
			updateText()
		}
	}

	/**
	 * Moves the given hour and minute to the minimum allowed hour when the hour is earlier than it.
	 *
	 * @param hr The current hour in 24-hour format.
	 * @param min The current minute value.
	 * @return An integer array containing the adjusted hour and minute values. The first element
	 *         of the array is the adjusted hour, and the second element is the adjusted minute.
	 */
	private fun clampToMinHour(hr: Int, min: Int): IntArray {
		var adjustedHour = hr
		var adjustedMinute = min

		// Before the opening hour, the time jumps to minHour on the hour. Later hours pass through
		// unchanged and are capped elsewhere.
		if (adjustedHour < minHour) {
			adjustedHour = minHour
			adjustedMinute = zeroMinuteIndex()
		}

		return intArrayOf(adjustedHour, adjustedMinute)
	}

	/**
	 * Adjusts the values and selections of pickers based on the current time and next available option.
	 *
	 * This function dynamically manages the day, hour, minute, and AM/PM pickers
	 * to ensure they reflect valid schedulable time selections. It accounts for user interactions,
	 * including selecting the current day, 'Tomorrow', or 'Next Available' options,
	 * and adjusts the values to maintain constraints like minimum and maximum allowable times.
	 * Additionally, it invokes [updateText] at the end to reflect any changes applied to the pickers.
	 */
	private fun dateWasSelected() {
		var hour = 0
		var minuteIndex = 0
		var dayIndex = 0

		// next available selected: clear the time pickers
		if (nextAvailableOption && dayPicker!!.getValue() == 0) {
			if (hourPicker!!.getValue() != 0) {
				hourPicker!!.setPosition(0)
			}

			if (minutePicker!!.getValue() != 0) {
				minutePicker!!.setPosition(0)
			}

			if (amPmPicker!!.getValue() != 0) {
				amPmPicker!!.setPosition(0)
			}

			updateText()
			return
		} else if (nextAvailableOption && dayPicker!!.getValue() == 1 || !nextAvailableOption && dayPicker!!.getValue() == 0) {
			// today
			val currentDate = DateTime(System.currentTimeMillis())
			val schedulableDate = applyTimeInterval(currentDate)

			// get hour and if the schedulable time falls on the next day, select 'Tomorrow'
			val offsetIndex = clampToMinHour(schedulableDate.hourOfDay, schedulableDate.minuteOfHour)
			hour = offsetIndex[0]
			minuteIndex = offsetIndex[1]
			// The current time plus the schedule delay can cross midnight. A different weekday
			// means the earliest slot is tomorrow.
			dayIndex = if (schedulableDate.dayOfWeek != currentDate.dayOfWeek) {
				indexOfValue("Tomorrow", dayValues)
			} else {
				0
			}
		} else if (nextAvailableOption && dayPicker!!.getValue() == 2 || !nextAvailableOption && dayPicker!!.getValue() == 1) {
			// tomorrow
			hour = minHour
			minuteIndex = zeroMinuteIndex()
			dayIndex = 0
		}

		var ampm = amPmLabel(hour)
		var pHour = toPickerHour(hour)
		var hrIndex = indexOfHour(pHour, hourValues)
		// Minutes map to the first slot at or after them, past the blank entry. The "00" index
		// itself, as set for the minimum hour, maps to "00".
		var minIndex = if (minuteIndex == zeroMinuteIndex()) minuteIndex
			else ceil(minuteIndex / (60f / (minuteValues.size - 1))).toInt() + 1
		var ampmIndex = amPmToIndex(ampm)

		val maxAMPM = amPmLabel(maxHour)
		val maxHrIndex = indexOfHour(toPickerHour(maxHour), hourValues)
		// AM/PM positions are compared with the picker's raw value. The AM/PM list has no ASAP
		// slot, so no offset is added.
		val maxAmPmIndex = amPmToIndex(maxAMPM)

		if (minuteIndex >= minuteThreshold) {
			hrIndex++

			// next hour
			if (hrIndex == hourValues.size) {
				hrIndex = indexOfHour(1, hourValues)
			}

			// last hour of the cycle
			if (pHour == cycleLength - 1) {
				if (ampm == "AM") {
					// roll over to PM
					hour = cycleLength
					ampm = "PM"
				} else {
					// roll over to the next day at the minimum hour
					dayPicker!!.setPosition(indexOfValue("Tomorrow", dayValues))
					hour = if (minHour > 0) minHour else 0
					ampm = "AM"
				}

				// recompute the selection for the new hour
				pHour = toPickerHour(hour)
				minuteIndex = zeroMinuteIndex()
				hrIndex = indexOfHour(pHour, hourValues)
				minIndex = ceil(minuteIndex / 15f).toInt()
				ampmIndex = amPmToIndex(ampm)
			} else { //reset minute
				minIndex = zeroMinuteIndex()
			}
		}

		// This block adjusts hour and minute indices when the hour lands on the 12 of the cycle,
		// where AM and PM swap meaning.
		if (amPmPicker!!.getValue() == nextAvailableIndex + 1 && ampmIndex == 0) {
			hrIndex = nextAvailableIndex
			minIndex = 0
		}

		if (pHour == cycleLength) {
			val pickersCleared = hourPicker!!.getValue() == 0 && minutePicker!!.getValue() == 0
					&& amPmPicker!!.getValue() == 0 && nextAvailableOption
			if (pickersCleared) {
				// do nothing
			} else if (hour == 0) {
				if (amPmPicker!!.getValue() != indexOfValue("PM", amPmValues)) {
					hrIndex = nextAvailableIndex
				}
			} else if (hour == cycleLength) {
				if (amPmPicker!!.getValue() != indexOfValue("AM", amPmValues)) {
					hrIndex = nextAvailableIndex
				}
			}

			if (hourPicker!!.getValue() != indexOfHour(12, hourValues) && !pickersCleared) {
				if (ampm == "PM") {
					if (amPmPicker!!.getValue() != indexOfValue("AM", amPmValues)) {
						minIndex = zeroMinuteIndex()
					}
				} else {
					minIndex = zeroMinuteIndex()
				}
			}
		} else {
			if (hourPicker!!.getValue() > hrIndex) {
				minIndex = zeroMinuteIndex()
			}
		}

		// The minute and AM/PM lists have no ASAP slot, so the computed indices already match raw
		// picker positions for the comparisons below.

		// later than the maximum hour: move to tomorrow at the minimum hour
		if (ampmIndex == maxAmPmIndex && pHour != cycleLength) {
			if ((hrIndex == maxHrIndex && minuteIndex != 0)
				|| hrIndex > maxHrIndex
			) {
				val nextAmPm = amPmLabel(minHour)
				val nextHour = minHour
				dayPicker!!.setPosition(indexOfValue("Tomorrow", dayValues))
				hrIndex = indexOfHour(toPickerHour(nextHour), hourValues)
				val nextAmPmIndex = amPmToIndex(nextAmPm)

				hourPicker!!.setPosition(hrIndex)
				minutePicker!!.setPosition(zeroMinuteIndex())
				amPmPicker!!.setPosition(nextAmPmIndex)
				updateText()
				return
			}
		}

		// Pickers are only ever moved forward to the earliest allowed index. A later user choice
		// is left alone unless it passes the maximum hour.
		if (hourPicker!!.getValue() < hrIndex) {
			hourPicker!!.setPosition(hrIndex)
			minutePicker!!.setPosition(zeroMinuteIndex())
		} else {
			if (hourPicker!!.getValue() == hourValues.size - 1) {
				if (ampm == "AM") {
					// if hour exceeded threshold, toggle AM/PM
					if (hour != 0 || minuteIndex >= minuteThreshold) {
						if (amPmPicker!!.getValue() == indexOfValue("AM", amPmValues))
							amPmPicker!!.setPosition(indexOfValue("PM", amPmValues))
					}
				} else if (ampm == "PM") {
					if (hour != 12 || minuteIndex >= minuteThreshold) {
						hourPicker!!.setPosition(maxHrIndex)
						minutePicker!!.setPosition(zeroMinuteIndex())
					}
				}
			} else {
				if (hourPicker!!.getValue() >= maxHrIndex) {
					if (amPmPicker!!.getValue() == maxAmPmIndex) {
						hourPicker!!.setPosition(maxHrIndex)
						minutePicker!!.setPosition(zeroMinuteIndex()) //00
					}
				}
			}
		}

		// Each remaining picker is raised to its lower bound and never lowered.
		if (minutePicker!!.getValue() < minIndex) {
			minutePicker!!.setPosition(minIndex)
		}

		if (amPmPicker!!.getValue() < ampmIndex) {
			amPmPicker!!.setPosition(ampmIndex)
		}

		if (dayPicker!!.getValue() < dayIndex) {
			dayPicker!!.setPosition(dayIndex)
		}

		updateText()
	}

	/**
	 * Returns 24-hour adjusted hour as 12-hour. If using 24-hour format, returns the hour without adjustments.
	 * @param hour The hour
	 */
	private fun toPickerHour(hour: Int) = if (!has24HoursFormat) to12Hour(hour) else hour

	/**
	 * Converts the provided 24-hour formatted [hr] to a 12-hour format.
	 * If the [hr] is 0 or 12, the result is always 12 (representing 12 AM or 12 PM).
	 * @param hr The hour
	 */
	private fun to12Hour(hr: Int): Int = if (hr % 12 != 0) hr % 12 else 12

	/** Returns the index of the given AM/PM label in [amPmValues], or `0` in 24-hour mode. */
	private fun amPmToIndex(ampm: String): Int {
		return if (has24HoursFormat) {
			0
		} else {
			if (ampm == "AM") 1 else 2
		}
	}

	/**
	 * Determines the AM/PM label for a given hour, or a single space in 24-hour mode.
	 * @param hour The hour
	 */
	private fun amPmLabel(hour: Int): String {
		// Hour 12 counts as PM and hour 0 as AM.
		return if (!has24HoursFormat) if (hour < 12) "AM" else "PM" else " "
	}

	/** Stores the [dayPicker] position, if any, and returns the matching [dayValues] entry. */
	private fun getDay(): String {
		selectedDayIndex = dayPicker?.value ?: selectedDayIndex
		// Selected indices start at -1 before any picker exists, so an out-of-range index falls
		// back to the first entry.
		return dayValues.getOrElse(selectedDayIndex) { dayValues.first() }
	}

	/** Stores the [hourPicker] position, if any, and returns the matching [hourValues] entry. */
	private fun getHour(): String {
		selectedHourIndex = hourPicker?.value ?: selectedHourIndex
		return hourValues.getOrElse(selectedHourIndex) { hourValues.first() }
	}

	/** Stores the [minutePicker] position, if any, and returns the matching [minuteValues] entry. */
	private fun getMinute(): String {
		selectedMinuteIndex = minutePicker?.value ?: selectedMinuteIndex
		return minuteValues.getOrElse(selectedMinuteIndex) { minuteValues.first() }
	}

	/** Stores the [amPmPicker] position, if any, and returns the matching [amPmValues] entry. */
	private fun getAmPm(): String {
		selectedAmPmIndex = amPmPicker?.value ?: selectedAmPmIndex
		return amPmValues.getOrElse(selectedAmPmIndex) { amPmValues.first() }
	}

	/**
	 * Updates the date/time label to reflect the currently selected picker values.
	 * When the "next available" option is active and the ASAP day is selected,
	 * displays "As soon as possible" instead of a specific time.
	 */
	@SuppressLint("SetTextI18n")
	private fun updateText() {
		val d = getDay()
		val h = getHour()
		val m = getMinute()
		val ap = getAmPm()

		// Compared against entry 0 because, with this option on, that entry is always "ASAP".
		if (nextAvailableOption && d == dayValues[0]) {
			// setText notifies the listener with the unlocalized value. The next line then
			// replaces the label with the localized one, so getText afterwards returns the
			// localized form.
			text = "As soon as possible"
			datePickerTextView?.text = "As soon as possible".localizeOrEmpty()
		} else {
			text = "$d, $h:$m $ap"
			datePickerTextView?.text =
				d.localizeOrEmpty() + ", " + h + ":" + m + " " + ap.localizeOrEmpty()
		}
	}

	/** Returns the index of the first entry of [values] equal to [value], or `-1` if there is none. */
	private fun indexOfValue(value: String, values: Array<String>) = values.indexOfFirst { it == value }

	/** Returns the index of the first entry of [values] whose numeric value equals [hour], or `-1` if there is none. */
	private fun indexOfHour(hour: Int, values: Array<String>) = values.indexOfFirst { AppUtils.parseIntOrMinusOne(it) == hour }

	/**
	 * Converts [calendar] to the controller time zone, when it is a valid one,
	 * and adds [timeInterval] seconds to it.
	 */
	private fun applyTimeInterval(calendar: DateTime): DateTime {
		val timeZoneId = controller!!.getTimeZone()
		var zone: DateTimeZone? = null
		try {
			zone = DateTimeZone.forID(timeZoneId)
		} catch (e: Exception) {
			// Unknown time zone id: keep the original zone
		}
		var zonedDate = calendar
		if (zone != null) {
			zonedDate = zonedDate.withZone(zone)
		}
		// The delay is truncated to whole seconds, so 90.9 adds 90.
		return zonedDate.plusSeconds(timeInterval.toInt())
	}

	/**
	 * Returns the index of the minute value "00" in [minuteValues].
	 */
	private fun zeroMinuteIndex() = indexOfValue("00", minuteValues)

	/**
	 * Stores the new selected date string.
	 *
	 * @param value The new date string formatted value.
	 */
	override fun setInternalValue(value: String?) {
		dateText = value
		// Recomputes the picker selection and label from the new value. A null or blank value
		// falls back to ASAP or the earliest schedulable time.
		onHide()
	}

	/**
	 * Gets the body version date text.
	 *
	 * @return The date string in body value format.
	 */
	override fun getBaseValue(): String {
		return AppUtils.toBaseValue(
			baseText,
			controller!!.getTimeZone(),
			has24HoursFormat
		)
	}

	/**
	 * The text currently displayed in the date/time [TextView]. Setting it updates the displayed
	 * text and notifies the [changedListener].
	 */
	override var text: String
		get() = datePickerTextView?.text.run { this?.takeIf { it.isNotEmpty() }?.toString() ?: "" }
		set(value) {
			baseText = value
			datePickerTextView?.text = value

			if (changedListener != null) {
				changedListener!!.onItemChanged()
			}
		}

	/**
	 * Listener for value change callbacks.
	 */
	override var itemChangedListener: ItemChangedListener?
		get() = changedListener
		set(value) {
			changedListener = value
		}

	/**
	 * Enables or disables the form container, also updating the [datePickerTextView].
	 *
	 * @param value Whether to enable or disable the form container.
	 */
	override fun setContainerEnabled(value: Boolean) {
		super.setContainerEnabled(value)
		datePickerTextView?.isEnabled = value
	}

	/**
	 * Sets the focus state of the underlying text label within the container.
	 *
	 * @param value Whether to set focus state for the form field container.
	 */
	override fun setContainerFocusable(value: Boolean) {
		datePickerTextView?.isFocusable = value
	}

	/**
	 * Sets the touch mode state of the underlying text label within the container.
	 *
	 * @param value Whether to set touch mode state for the form field container.
	 */
	override fun setContainerFocusableInTouchMode(value: Boolean) {
		datePickerTextView?.isFocusableInTouchMode = value
	}

	override fun setTimeInterval(value: Float) {
		// Used the next time the earliest schedulable time is computed. The current selection is
		// not recalculated here.
		timeInterval = value
	}
}
