package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.chat.BaseScreen
import app.fields.DateFieldBase
import app.format2.applyTypography
import app.layout.CaptionTextStyles
import app.layout.FieldLayoutRenderer
import app.ui.DimensionUtils
import app.ui.FormField
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.views.calendar.CalendarSelection
import org.json.JSONObject
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * A date field: the field's title above a box showing the picked date. Tapping the box opens a
 * dialog with a month calendar (range from the field's "field_data" start_date/end_date when it
 * has them); picking a day closes it and shows the date (see DateSelectedListener). The value is
 * the picked date as ISO-8601 in UTC, or null before a date is picked.
 */
@SuppressLint("ViewConstructor")
class DateFieldView(
    context: Context,
    private val fieldModel: Field2,
    private val controller: BaseScreen?,
) : LinearLayout(context), FormField {

    /** The picked date; null until one is picked. */
    var calendar: Calendar? = null

    /** The calendar of the open picker dialog, or null while none is open. */
    var calendarSelection: CalendarSelection? = null
        private set

    private val valueView: TextView
    private val displayFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault())

    init {
        // The field model points back at this view.
        fieldModel.view = this
        orientation = VERTICAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        val spacing = DimensionUtils.dpToPixels(context, 8f)

        if (!fieldModel.title.isNullOrEmpty()) {
            addView(TextView(context).apply {
                text = fieldModel.title
                setTextColor(0xFF565757.toInt())
                applyTypography(CaptionTextStyles.captionMedium)
            }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }

        valueView = TextView(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            minHeight = DimensionUtils.dpToPixels(context, 48f)
            // Horizontal padding is one and a half spacings, for example 12dp with 8dp spacing.
            setPadding(spacing + spacing / 2, 0, spacing + spacing / 2, 0)
            applyTypography(CaptionTextStyles.captionRegular)
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                setStroke(DimensionUtils.dpToPixels(context, 1f), 0xFF919393.toInt())
                cornerRadius = spacing.toFloat()
            }
            isClickable = true
            isFocusable = true
            setOnClickListener { showPicker() }
        }
        addView(valueView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = spacing / 2
        })

        // A value the field arrives with is shown as picked.
        if (!fieldModel.text.isNullOrEmpty()) {
            // A value that doesn't parse in the ISO form leaves no date picked, and the
            // placeholder shows.
            setFieldValue(fieldModel.text)
        }
        updateDisplay()
    }

    /** Shows the picked date, or the field's placeholder before one is picked. */
    fun updateDisplay() {
        val picked = calendar
        if (picked != null) {
            valueView.text = displayFormat.format(picked.time)
            valueView.setTextColor(0xFF181919.toInt())
        } else {
            valueView.text = fieldModel.placeholder ?: ""
            valueView.setTextColor(0xFF919393.toInt())
        }
        // The read-aloud text is the title, a comma, then the shown text. A null title is left
        // out.
        valueView.contentDescription = listOfNotNull(fieldModel.title, valueView.text?.toString()).joinToString(", ")
    }

    fun hasValue(): Boolean = calendar != null

    /** Opens the picker dialog over the current screen. */
    fun showPicker() {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val picker = CalendarSelection(context, null)
        // The range is used only when field_data is a JSONObject. Without it, the calendar starts
        // today and no end date is passed.
        val range = (fieldModel.data?.get("field_data") as? JSONObject)?.let { DateFieldBase(it, TimeZone.getDefault()) }
        val selection = picker.initialize(range?.startDate?.time ?: Date(), range?.endDate?.time, TimeZone.getDefault())
        calendar?.let { picked ->
            val date = picked.time
            // A picked date is preselected only if the calendar has a cell for it. Otherwise
            // nothing is marked.
            if (picker.findMonthCell(date) != null) selection.withSelectedDate(date)
        }
        picker.setOnDateSelectedListener(DateSelectedListener(dialog, this))
        val padding = DimensionUtils.dpToPixels(context, 16f)
        picker.setPadding(padding, padding, padding, padding)
        dialog.setContentView(picker, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimensionUtils.dpToPixels(context, 420f)))
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.WHITE))
        // Cleared on every dismissal, so calendarSelection is non-null only while a dialog is
        // open.
        dialog.setOnDismissListener { calendarSelection = null }
        calendarSelection = picker
        dialog.show()
    }

    override fun getField(): Field2 = fieldModel

    /** The picked date as ISO-8601 in UTC (e.g. 2024-05-01T00:00:00+0000), or null. */
    override fun getFieldValue(): Any? = calendar?.let { isoFormat().format(it.time) }

    /** Takes an ISO-8601 date (as getFieldValue gives); other values are ignored. */
    override fun setFieldValue(value: Any?) {
        val text = value as? String ?: return
        try {
            // A null parse result also leaves the current value unchanged.
            val date = isoFormat().parse(text) ?: return
            // Kept in the device's default time zone. getFieldValue writes it back in UTC.
            calendar = Calendar.getInstance().apply { time = date }
            updateDisplay()
        } catch (e: ParseException) {
            // Not a date this field can show; the current value stays.
        }
    }

    /**
     * A new formatter on each call, since SimpleDateFormat keeps state while it works and is not
     * thread-safe.
     */
    private fun isoFormat() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    companion object {
        /** The field type that gets a DateFieldView. */
        const val TYPE_NAME = "formDateTimePicker"

        @JvmStatic
        fun create(context: Context, root: ViewGroup, field: Field2, index: Int, controller: BaseScreen?): Boolean {
            val view = DateFieldView(context, field, controller)
            FieldLayoutRenderer.addViewToGroup(view, root, index)
            if (root is ConstraintLayout) {
                // Field padding is applied only when the parent is a ConstraintLayout.
                FieldLayoutRenderer.applyFieldPadding(context, field)
            }
            // Always true, because a date view is always made.
            return true
        }
    }
}
