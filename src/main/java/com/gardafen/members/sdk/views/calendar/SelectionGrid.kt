/*
 * Lays out string choices as fixed-height TextView cells in a grid of COLUMNS columns. Setting
 * selections copies the list, clears the selection and rebuilds every cell. Every selection change
 * goes through select, which rejects out-of-range indices, clears the error state on a real pick
 * and restyles all cells through refreshCells. onMeasure gives each cell an equal share of the
 * width, and onLayout places each cell by its index. A tap selects the cell, then tells the click
 * listener the cell's string.
 */
package com.gardafen.members.sdk.views.calendar

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.format2.applyTypography
import app.layout.CaptionTextStyles
import app.ui.DimensionUtils

/**
 * A grid of choices (e.g. the time slots of a day), COLUMNS to a row, of which one can be
 * selected. Tapping a choice selects it and tells the click listener.
 */
class SelectionGrid @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ViewGroup(context, attrs) {

    /** Told the choice the user tapped. */
    fun interface OnTimeClickListener {
        fun onTimeClick(value: String)
    }

    private var horizontalSpacing = 0
    private var verticalSpacing = 0
    private var errorStatus = false
    private var clickListener: OnTimeClickListener? = null
    /**
     * Every cell has this fixed height, whatever its text.
     */
    private val cellHeight = DimensionUtils.dpToPixels(context, 48f)

    /** The choices shown, in order; setting them clears the selection. */
    var selections: List<String> = emptyList()
        set(value) {
            // Copying means later changes to the caller's list do not alter the cells.
            field = value.toList()
            // Reset before rebuilding, so refreshCells does not highlight an index from the old
            // list.
            selectedIndex = -1
            rebuildCells()
        }

    /**
     * -1 means no selection. It is kept in the range of selections or -1.
     */
    private var selectedIndex = -1

    /** The selected choice, or null; setting a value that is not a choice clears the selection. */
    var selectedValue: String?
        get() = selections.getOrNull(selectedIndex)
        set(value) {
            // indexOf returns -1 for null or an unknown value, which clears the selection. With
            // duplicate strings, the first match is chosen.
            select(selections.indexOf(value))
        }

    fun hasSelection(): Boolean = selectedIndex >= 0

    fun clearSelection() {
        select(-1)
    }

    fun setOnTimeClickListener(listener: OnTimeClickListener?) {
        clickListener = listener
    }

    /** Space between columns and between rows, in px. */
    fun setSpacing(horizontal: Int, vertical: Int) {
        horizontalSpacing = horizontal
        verticalSpacing = vertical
        requestLayout()
    }

    /** With an error, the choices get an error border until a choice is made or it is cleared. */
    fun setErrorStatus(error: Boolean) {
        errorStatus = error
        refreshCells()
    }

    private fun select(index: Int) {
        // Any out-of-range index becomes -1.
        selectedIndex = if (index in selections.indices) index else -1
        if (selectedIndex >= 0) {
            // Only a real pick clears the error. clearSelection leaves the error border shown.
            errorStatus = false
        }
        refreshCells()
    }

    private fun rebuildCells() {
        removeAllViews()
        // Each cell's click listener captures its own index and value.
        selections.forEachIndexed { index, value ->
            val cell = TextView(context).apply {
                text = value
                gravity = Gravity.CENTER
                applyTypography(CaptionTextStyles.captionRegular)
                background = GradientDrawable().apply {
                    cornerRadius = DimensionUtils.dpToPixels(context, 8f).toFloat()
                }
                isClickable = true
                setOnClickListener {
                    // Selecting first means the listener already sees the new selectedValue.
                    select(index)
                    clickListener?.onTimeClick(value)
                }
            }
            addView(cell)
        }
        refreshCells()
    }

    private fun refreshCells() {
        val stroke = DimensionUtils.dpToPixels(context, 1f)
        for (i in 0 until childCount) {
            // Children that are not TextViews are skipped.
            val cell = getChildAt(i) as? TextView ?: continue
            val selected = i == selectedIndex
            cell.isSelected = selected
            cell.setTextColor(if (selected) SELECTED_TEXT else TEXT)
            (cell.background as? GradientDrawable)?.apply {
                setColor(if (selected) SELECTED_FILL else FILL)
                // A selected cell's border always matches its fill. Otherwise an error shows the
                // error border instead of the normal one.
                setStroke(stroke, when {
                    selected -> SELECTED_FILL
                    errorStatus -> ERROR_BORDER
                    else -> BORDER
                })
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Example: width 360, no padding and spacing 12 give (360 - 24) / 3 = 112px per cell. A
        // negative result becomes 0.
        val cellWidth = ((width - paddingLeft - paddingRight - horizontalSpacing * (COLUMNS - 1)) / COLUMNS).coerceAtLeast(0)
        val cellWidthSpec = MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY)
        val cellHeightSpec = MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY)
        for (i in 0 until childCount) {
            getChildAt(i).measure(cellWidthSpec, cellHeightSpec)
        }
        // This rounds the row count up: 7 cells give (7 + 2) / 3 = 3 rows.
        val rows = (childCount + COLUMNS - 1) / COLUMNS
        // Example: 3 rows of 96px with spacing 12 give 288 + 2 * 12 = 312 plus padding. With no
        // cells, rows is 0 and only the padding remains.
        val height = paddingTop + paddingBottom + rows * cellHeight + (rows - 1).coerceAtLeast(0) * verticalSpacing
        // The width is taken as given, and resolveSize fits the height to the parent's limit.
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) {
            val child: View = getChildAt(i)
            // Cells fill the grid row by row: index 4 goes to column 1 of row 1.
            val column = i % COLUMNS
            val row = i / COLUMNS
            // Uses the measured width from onMeasure, so columns line up with the spacing counted
            // there.
            val left = paddingLeft + column * (child.measuredWidth + horizontalSpacing)
            val top = paddingTop + row * (cellHeight + verticalSpacing)
            child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
        }
    }

    private companion object {
        const val COLUMNS = 3
        val FILL = 0xFFFFFFFF.toInt()
        val TEXT = 0xFF181919.toInt()
        val BORDER = 0xFF919393.toInt()
        val ERROR_BORDER = 0xFFC9311A.toInt()
        val SELECTED_FILL = 0xFF0060FC.toInt()
        val SELECTED_TEXT = 0xFFFFFFFF.toInt()
    }
}
