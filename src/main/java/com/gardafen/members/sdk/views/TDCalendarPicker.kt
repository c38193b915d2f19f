/*
 * Shows a paged month calendar that moves one month at a time, either by the previous and next
 * buttons or by date selection, and it styles each day cell. currentPage and the scrollHistory
 * stack record how far the list has scrolled. Each forward step pushes the pixel distance it
 * scrolled, and each backward step pops that distance and reverses it, so the two must always
 * change together. touchLocked blocks touch handling while a step runs. The host's UI handler
 * later releases the lock and refreshes the accessibility order. setupCalendar supplies that host,
 * updateHeight must run after measuring so that pageHeight is known, and setNavigationButtons
 * wires up the buttons.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.StateListDrawable
import android.graphics.drawable.shapes.OvalShape
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView

import app.layout.CaptionTextStyles
import app.layout.ParagraphTextStyles

import com.squareup.timessquare.CalendarCellView
import com.squareup.timessquare.MonthView

import com.gardafen.members.sdk.MainActivity as MainActivity2
import com.gardafen.members.sdk.data.Field2

import app.ui.DimensionUtils
import app.format2.setAccessibilityInfo
import app.format2.applyTypography
import app.format2.localize

import app.db.DrawableIds
import app.db.ViewIds

import androidx.core.view.ViewCompat
import androidx.core.view.children

import com.gardafen.members.sdk.views.calendar.CalendarSelection
import com.squareup.timessquare.CalendarCellDecorator

import java.util.Date
import java.util.Stack
import java.util.TimeZone

class TDCalendarPicker(context: Context, attr: AttributeSet) : CalendarSelection(context, attr) {

    /**
     * True from the start of a button-driven scroll until the delayed release runs; while it is
     * set, both touch handlers return false without calling the base class.
     */
    private var touchLocked: Boolean = false
    /**
     * Index of the month in view; the scroll methods keep it between 0 and adapter.count, and
     * selectDate sets it to the selected date's month index.
     */
    private var currentPage: Int = 0
    /**
     * Tallest measured month view, set by updateHeight; it is zero until then, so a forward step
     * taken earlier would scroll only dividerHeight.
     */
    private var pageHeight: Int = 0
    private var previousMonthButton: ImageView? = null
    private var nextMonthButton: ImageView? = null
    private var host: MainActivity2? = null
    private var dataField: Field2? = null

    /**
     * Pixel distance of each forward step not yet undone, newest on top; each push goes with a
     * currentPage increment and each pop with a decrement.
     */
    private val scrollHistory = Stack<Int>()

    init {
        // The title uses the same text style that decorateCell gives to the regular day cells.
        setTitleTextColor(-15197927)
        titleTypeface = CaptionTextStyles.captionRegular.font.getTypeface()
        topDividerColor = -1709848
        installDecorator()

        // Invalid picks go to a handler with no body, so they are dropped.
        setOnInvalidDateSelectedListener { date -> onInvalidDateSelected(date) }
        isFocusable = false
        isScrollContainer = false
        isVerticalScrollBarEnabled = false
    }

    /**
     * Returns the live child when the position is visible, converting the adapter position to a
     * child index; for an off-screen position it gets a new view from the adapter instead.
     * Example: first visible 2 with 3 children covers positions 2 to 4, so position 3 gives child
     * 1.
     */
    private fun getChildAtPosition(position: Int, listView: ListView): View {
        val firstVisiblePosition = listView.firstVisiblePosition
        val lastChild = firstVisiblePosition + listView.childCount - 1

        if (position < firstVisiblePosition || position > lastChild) {
            return listView.adapter.getView(position, null, listView)
        }

        return listView.getChildAt(position - firstVisiblePosition);
    }

    /**
     * While locked this returns false. While unlocked, MOVE, UP and HOVER_MOVE are refused and
     * only other actions reach the base class, so a drag does not move the list; page changes come
     * from the scroll methods and selectDate.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return !touchLocked && (touchLocked || !(ev.action == MotionEvent.ACTION_MOVE
                || ev.action == MotionEvent.ACTION_UP
                || ev.action == MotionEvent.ACTION_HOVER_MOVE)) && super.onInterceptTouchEvent(ev)
    }

    /**
     * Applies the same rule as onInterceptTouchEvent to the events the list handles itself.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return !touchLocked && (touchLocked || !(ev.action == MotionEvent.ACTION_MOVE
                || ev.action == MotionEvent.ACTION_UP
                || ev.action == MotionEvent.ACTION_HOVER_MOVE)) && super.onTouchEvent(ev)
    }

    private fun unlockTouch() {
        touchLocked = false
    }

    private fun lockTouch() {
        touchLocked = true
    }

    /**
     * Scrolls down one page while a later month exists (currentPage + 1 <
     * count), so with 3 months pages 0 to 2 are reachable this way. The lock is set even
     * when no scroll happens, and is then only cleared by a later successful scroll.
     */
    private fun scrollForward() {
        lockTouch()

        val adapter = adapter

        if (currentPage + 1 < adapter.count) {
            currentPage++

            host?.uiHandler()?.postDelayed(
                {
                    // Runs after the 500 ms scroll has finished, so touches stay blocked for the
                    // whole animation; it then rebuilds the accessibility order for the new
                    // currentPage.
                    com.gardafen.members.sdk.views.TDCalendarPicker.releaseTouchLock(this)
                    refreshNavigationButtons(this)
                }, 600
            )

            // One page is the tallest month plus the divider, e.g. 900 + 2 = 902 px; that exact
            // value is pushed so scrollBackward can undo it.
            val dh = pageHeight + dividerHeight
            smoothScrollBy(dh, 500)
            scrollHistory.add(dh)
        }
    }

    private fun scrollBackward() {
        lockTouch()

        // Needs both an earlier page and a recorded distance; otherwise nothing scrolls and the
        // lock stays set, as in scrollForward.
        if (currentPage - 1 >= 0 && scrollHistory.size > 0) {
            currentPage--

            host?.uiHandler()?.postDelayed(
                {
                    com.gardafen.members.sdk.views.TDCalendarPicker.releaseTouchLock(this)
                    refreshNavigationButtons(this)
                }, 600
            )

            // Scrolls back by the popped distance rather than the current pageHeight, so a step is
            // undone exactly even if updateHeight has changed pageHeight since then.
            smoothScrollBy(-scrollHistory.pop(), 500)
        }
    }

    private fun installDecorator() {
        // The list holds only this one decorator.
        decorators = listOf(CalendarCellDecorator { view, date -> decorateCell(view, date) })
    }

    private fun updateNavigationVisibility() {
        // Needs both buttons registered and visible; otherwise the accessibility order is left as
        // it is.
        val pBut = previousMonthButton ?: return
        val nBut = nextMonthButton ?: return

        if (pBut.visibility == View.GONE || nBut.visibility == View.GONE) {
            return
        }

        // For an off-screen page this is a view newly obtained from the adapter, not the one on
        // screen.
        val currentView = getChildAtPosition(currentPage, this) as MonthView

        val navigationInfo = currentView.findViewById<View>(ViewIds.monthHeader)
        val navigationInfoNext = currentView.findViewById<View>(ViewIds.monthBody)

        // Screen readers visit the previous button, then the month header, then the next button,
        // then the month body.
        setAccessibilityInfo(pBut) { _, info ->
            info.setTraversalBefore(navigationInfo)
        }
        setAccessibilityInfo(nBut) { _, info ->
            info.setTraversalAfter(navigationInfo)
            info.setTraversalBefore(navigationInfoNext)
        }

    }

    /**
     * Brings currentPage and the scroll history to the target month once the base class has accepted the date and scrolled.
     * A month two ahead pushes two page heights, and two back pops two. A date with no month cell
     * counts as month 0.
     */
    override fun selectDate(date: Date?, scrollToDate: Boolean): Boolean {
        // The second argument only chooses a smooth or a jump scroll; the base class scrolls to
        // the date's month whenever it selects the date.
        val selected = super.selectDate(date, scrollToDate)
        // A refused date leaves currentPage and scrollHistory unchanged.
        if (!selected) {
            return selected
        }

        val period = findMonthCell(date)
        // Example: currentPage 1 and a date in month 3 give an offset of 2; a date in month 0
        // gives -1.
        val offset = (period?.monthIndex() ?: 0) - currentPage

        // Only the bookkeeping changes here, since the base class has already scrolled; pushing
        // the same page distance keeps later back-button steps consistent.
        if (offset > 0) {
            for (i in 0 until offset) {
                currentPage++
                val dh = pageHeight + dividerHeight
                scrollHistory.add(dh)
            }
        } else {
            // An offset of 0 makes this loop run zero times.
            val roffset = Math.abs(offset)

            for (i in 0 until roffset) {
                currentPage--
                scrollHistory.pop()
            }
        }

        return selected
    }

    companion object {

        private fun onInvalidDateSelected(date: Date) {}

        private fun releaseTouchLock(picker: TDCalendarPicker) {
            picker.unlockTouch()
        }

        private fun refreshNavigationButtons(picker: TDCalendarPicker) {
            picker.updateNavigationVisibility()
        }

        /**
         * Both click handlers scroll first, then disable both buttons for 500 ms, so further taps
         * wait until the step's animation ends.
         */
        private fun onPreviousClick(
            picker: TDCalendarPicker,
            p: ImageView,
            n: ImageView,
            v: View
        ) {
            picker.scrollBackward()
            picker.disableNavigation(p, n)
        }

        private fun onNextClick(picker: TDCalendarPicker, p: ImageView, n: ImageView, v: View) {
            picker.scrollForward()
            picker.disableNavigation(p, n)
        }

        /**
         * The parameters come in next-then-previous order, matching the call in disableNavigation.
         */
        private fun enableNavigation(n: ImageView, p: ImageView) {
            n.isEnabled = true
            p.isEnabled = true
        }

        /**
         * Styles one day cell. Cells flagged by isToday() use bold text and a 1 dp ring, and isSelectable() decides
         * whether the cell is enabled.
         */
        private fun decorateCell(cellView: CalendarCellView, date: Date) {
            // A non-selectable day is disabled, which picks the disabled text color in the state
            // list below.
            cellView.isEnabled = cellView.isSelectable()

            val cellBg = StateListDrawable()

            // Bold marks today only while it is not selected.
            if (cellView.isToday() && !cellView.isSelected()) {
                cellView.dayOfMonthTextView.applyTypography(ParagraphTextStyles.bodyBold)
            } else {
                cellView.dayOfMonthTextView.applyTypography(CaptionTextStyles.captionRegular)
            }

            // ColorStateList takes the first row that matches: focused, then selected, then
            // disabled, then the empty catch-all. Today's text shares the color of its ring in the
            // focused and default rows.
            cellView.dayOfMonthTextView.setTextColor(
                ColorStateList(
                    arrayOf(
                        intArrayOf(android.R.attr.state_focused),
                        intArrayOf(android.R.attr.state_selected),
                        intArrayOf(-android.R.attr.state_enabled),
                        intArrayOf()
                    ), intArrayOf(
                        if (cellView.isToday()) -16752388 else -15197927,
                        -1, // Selected Color
                        -7236717, // Disabled Color
                        if (cellView.isToday()) -16752388 else -15197927
                    )
                )
            )

            val itemBackground = GradientDrawable()
            itemBackground.shape = GradientDrawable.OVAL
            itemBackground.setColor(0)

            // Only today draws a 1 dp ring in the default state.
            if (cellView.isToday()) {
                itemBackground.setStroke(DimensionUtils.dpToPx(1), -16752388)
            }

            val selectedBackground = ShapeDrawable(OvalShape())
            selectedBackground.paint.color = -16752388

            val focusedBackground = GradientDrawable()
            focusedBackground.shape = GradientDrawable.OVAL
            focusedBackground.setColor(-1903617)

            // A focused today keeps its ring on top of the focus fill.
            if (cellView.isToday()) {
                focusedBackground.setStroke(DimensionUtils.dpToPx(1), -16752388)
            }

            // StateListDrawable also takes the first matching state, so a focused cell shows the
            // focus fill even when it is selected; the empty state set is the fallback and has to
            // be added last.
            cellBg.addState(
                intArrayOf(android.R.attr.state_focused),
                focusedBackground
            )
            cellBg.addState(
                intArrayOf(android.R.attr.state_selected),
                selectedBackground
            )
            cellBg.addState(IntArray(0), itemBackground)


            // The 8 dp inset on every side shrinks the circle inside the cell.
            cellView.background = InsetDrawable(cellBg, DimensionUtils.dpToPx(8))
        }
    }

    /**
     * The host is kept for posting delayed unlocks and button re-enables; with a null host those
     * tasks are never posted. Returns whatever initialize yields for the bounds and time zone.
     */
    fun setupCalendar(host: MainActivity2?, field: Field2, minDate: Date?, maxDate: Date?, timeZone: TimeZone? = null): CalendarSelection.Selection {
        this.host = host
        dataField = field
        return initialize(minDate, maxDate, timeZone)
    }

    fun updateHeight(): Int {

        // Must run after the month views are measured; maxOf throws if there are no children.
        pageHeight = children.maxOf { it.measuredHeight }

        // Fixes the view's height to the tallest month, so it is one month tall.
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, pageHeight)

        return pageHeight
    }

    fun setNavigationButtons(previousMonthBut: ImageView, nextMonthBut: ImageView) {
        previousMonthButton = previousMonthBut
        nextMonthButton = nextMonthBut

        // With one month there is nowhere to move, so both buttons are hidden and no listeners are
        // set.
        if (adapter.count == 1) {
            previousMonthBut.visibility = View.GONE
            nextMonthBut.visibility = View.GONE

            return
        }

        // The accessibility order needs the month views laid out. If layout is done it is
        // refreshed now; otherwise it is refreshed once on the next layout, and the listener then
        // removes itself.
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
            refreshNavigationButtons(this)
        } else {
            addOnLayoutChangeListener(object : View.OnLayoutChangeListener {

                override fun onLayoutChange(
                    v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                ) {
                    v.removeOnLayoutChangeListener(this)
                    refreshNavigationButtons(this@TDCalendarPicker)
                }
            })
        }

        previousMonthBut.setColorFilter(-11118761)
        previousMonthBut.setBackgroundResource(DrawableIds.navigationButtonBackground)
        previousMonthBut.setContentDescription("Previous month".localize())
        // The listeners capture both buttons, so each click can disable the pair and later
        // re-enable it.
        previousMonthBut.setOnClickListener { view -> onPreviousClick(this, previousMonthBut, nextMonthBut, view) }

        nextMonthBut.setColorFilter(-11118761)
        nextMonthBut.setBackgroundResource(DrawableIds.navigationButtonBackground)
        nextMonthBut.setContentDescription("Next month".localize())
        nextMonthBut.setOnClickListener { view -> onNextClick(this, previousMonthBut, nextMonthBut, view) }
    }

    private fun disableNavigation(previousMonthBut: ImageView, nextMonthBut: ImageView) {
        nextMonthBut.isEnabled = false
        previousMonthBut.isEnabled = false

        // The buttons come back 100 ms before the touch lock is released at 600 ms.
        host?.uiHandler()?.postDelayed({ enableNavigation(nextMonthBut, previousMonthBut) }, 500)
    }
}
