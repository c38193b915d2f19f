/*
 * Configures ObservableNumberPicker wheels for the parts of a date or time choice: AM/PM, day,
 * hour and minute. Each setup applies a style and maps the picker's range, 0 to size-1, onto the
 * given label array. It also stops wrapping, blocks child focus, wires the action listener to the
 * dateWasSelected callback and applies an optional start position. Each returns the same picker it
 * was given.
 */
package factory

import android.view.ViewGroup
import app.ui.applyPickerStyle
import com.gardafen.members.sdk.views.ObservableNumberPicker

object PickerSpinnerFactory {

    @JvmStatic
    fun setupAmPmSpinner(
            spinner: ObservableNumberPicker,
            amPmChoices: Array<String>,
            amPmChoicesLabels: Array<String>,
            selectedPosition: Int,
            theme: Int,
            dateWasSelected: () -> Unit
    ): ObservableNumberPicker {
        spinner.applyPickerStyle(theme)
        spinner.minValue = 0
        // The choices array sets only the range, while the labels array is what is displayed, so
        // labels need an entry for each index; with two choices the range is 0 to 1.
        spinner.maxValue = amPmChoices.size - 1
        spinner.displayedValues = amPmChoicesLabels
        spinner.wrapSelectorWheel = false
        // Blocking descendant focus keeps the picker's child views from taking focus.
        spinner.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS

        // The callback takes no arguments, so the caller reads the chosen value from the picker
        // itself.
        spinner.setOnNumberPickerActionListener {
            dateWasSelected()
        }
        // -1 means no preselection, so position is left as it is.
        if(selectedPosition != -1){
            spinner.position = selectedPosition
        }
        return spinner
    }

    @JvmStatic
    fun setupDaySpinner(
            spinner: ObservableNumberPicker,
            dayChoices: Array<String>,
            dayChoicesLabels: Array<String>,
            selectedPosition: Int,
            style: Int,
            dateWasSelected: () -> Unit
    ): ObservableNumberPicker {
        spinner.applyPickerStyle(style)
        spinner.minValue = 0
        spinner.displayedValues = dayChoicesLabels
        // An empty dayChoices array gives a maxValue of -1, below the minValue of 0.
        spinner.maxValue = dayChoices.size - 1
        spinner.wrapSelectorWheel = false
        spinner.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS

        spinner.setOnNumberPickerActionListener {
            dateWasSelected()
        }
        if(selectedPosition != -1){
            spinner.position = selectedPosition
        }
        return spinner
    }

    @JvmStatic
    fun setupHourSpinner(
            spinner: ObservableNumberPicker,
            hourChoices: Array<String>,
            selectedPosition: Int,
            style: Int,
            dateWasSelected: () -> Unit
    ): ObservableNumberPicker {
        spinner.applyPickerStyle(style)
        spinner.minValue = 0
        // Hour and minute pickers take one array for both range and labels, so each choice is
        // displayed as given.
        spinner.maxValue = hourChoices.size - 1
        spinner.displayedValues = hourChoices
        spinner.wrapSelectorWheel = false
        spinner.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS

        spinner.setOnNumberPickerActionListener {
            dateWasSelected()
        }
        if(selectedPosition != -1){
            spinner.position = selectedPosition
        }
        return spinner
    }

    @JvmStatic
    fun setupMinuteSpinner(
            spinner: ObservableNumberPicker,
            minuteChoices: Array<String>,
            selectedPosition: Int,
            style: Int,
            dateWasSelected: () -> Unit
    ): ObservableNumberPicker {
        spinner.applyPickerStyle(style)
        spinner.minValue = 0
        spinner.maxValue = minuteChoices.size - 1
        spinner.displayedValues = minuteChoices
        spinner.wrapSelectorWheel = false
        spinner.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS

        spinner.setOnNumberPickerActionListener {
            dateWasSelected()
        }
        if(selectedPosition != -1){
            spinner.position = selectedPosition
        }
        return spinner
    }

}
