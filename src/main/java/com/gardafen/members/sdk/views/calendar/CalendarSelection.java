package com.gardafen.members.sdk.views.calendar;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.squareup.timessquare.CalendarPickerView;
import com.squareup.timessquare.MonthView;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The month calendar date pickers are built on: times-square's CalendarPickerView with the month
 * title colour and typeface and the month divider colour settable from code, a listener that is
 * told of picks and un-picks, and the month index of a date.
 */
public class CalendarSelection extends CalendarPickerView {

    /**
     * Told when a date is picked (onDateChanged then onDateSelected) and when a picked date is
     * picked again and so cleared (onDateCleared).
     */
    public interface DatePickerListener {
        void onDateChanged(Date date);

        default void onDateSelected(Date date) {
        }

        default void onDateCleared(Date date) {
        }
    }

    /**
     * What initialize returns: further settings of the new range (e.g. the picked date).
     */
    public static final class Selection {
        private final FluentInitializer initializer;

        Selection(FluentInitializer initializer) {
            this.initializer = initializer;
        }

        public Selection withSelectedDate(Date date) {
            initializer.withSelectedDate(date);
            return this;
        }
    }

    /**
     * A month of the calendar's range; see findMonthCell.
     */
    public static final class MonthCell {
        private final int monthIndex;

        MonthCell(int monthIndex) {
            this.monthIndex = monthIndex;
        }

        /** The position of the month in the calendar, 0 for the month of the first date. */
        public int monthIndex() {
            return monthIndex;
        }
    }

    private Integer titleTextColor;
    private Typeface titleTypeface;
    private Integer topDividerColor;
    /**
     * This is null until initialize runs, and findMonthCell returns null until then.
     */
    private Calendar firstMonth;

    public CalendarSelection(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Months are created as the list scrolls; each new one gets the colours set so far.
        setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                styleMonth(child);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
    }

    /**
     * Shows the months from minDate to maxDate (maxDate excluded, as in CalendarPickerView.init)
     * with the device locale. A missing minDate is today and a missing maxDate one year after
     * minDate. Dates are laid out in the device time zone; timeZone is kept for the owner.
     */
    public Selection initialize(Date minDate, Date maxDate, TimeZone timeZone) {
        Calendar min = Calendar.getInstance(timeZone != null ? timeZone : TimeZone.getDefault());
        if (minDate != null) {
            min.setTime(minDate);
        }
        Date first = min.getTime();
        Date last = maxDate;
        // A maxDate that is not after the start is also replaced, e.g. a maxDate equal to minDate
        // becomes one year after it.
        if (last == null || !last.after(first)) {
            Calendar max = (Calendar) min.clone();
            max.add(Calendar.YEAR, 1);
            last = max.getTime();
        }
        // This is a device-zone calendar, so month indexes are counted in the same zone
        // findMonthCell uses.
        firstMonth = Calendar.getInstance();
        firstMonth.setTime(first);
        return new Selection(init(first, last, Locale.getDefault()));
    }

    /**
     * The month of date within the range, or null when date is null, before the range or
     * initialize has not run.
     */
    public MonthCell findMonthCell(Date date) {
        if (date == null || firstMonth == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Months between the two dates, with days ignored and Calendar.MONTH counted from 0. For
        // example, a first month of November and a date in February of the next year give (1 × 12)
        // + 1 − 10 = 3.
        int index = (cal.get(Calendar.YEAR) - firstMonth.get(Calendar.YEAR)) * 12
                + cal.get(Calendar.MONTH) - firstMonth.get(Calendar.MONTH);
        // getCount is the number of months in the list, so dates past the last month also give
        // null.
        if (index < 0 || index >= getCount()) {
            return null;
        }
        return new MonthCell(index);
    }

    public void setOnDateSelectedListener(final DatePickerListener listener) {
        if (listener == null) {
            // A null listener clears the one set on the picker.
            setOnDateSelectedListener((OnDateSelectedListener) null);
            return;
        }
        setOnDateSelectedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(Date date) {
                // onDateChanged is always called before onDateSelected.
                listener.onDateChanged(date);
                listener.onDateSelected(date);
            }

            @Override
            public void onDateUnselected(Date date) {
                listener.onDateCleared(date);
            }
        });
    }

    public void setTitleTextColor(int color) {
        titleTextColor = color;
        // This restyles the months already shown; months added later are styled by the hierarchy
        // listener.
        styleMonths();
    }

    public Typeface getTitleTypeface() {
        return titleTypeface;
    }

    @Override
    public void setTitleTypeface(Typeface titleTypeface) {
        // The typeface is kept here so getTitleTypeface can return it.
        this.titleTypeface = titleTypeface;
        super.setTitleTypeface(titleTypeface);
    }

    public int getTopDividerColor() {
        // The value is 0, which is transparent, until a colour is set.
        return topDividerColor != null ? topDividerColor : 0;
    }

    /**
     * Colour of the line above each month's days.
     */
    public void setTopDividerColor(int color) {
        topDividerColor = color;
        styleMonths();
    }

    private void styleMonths() {
        for (int i = 0; i < getChildCount(); i++) {
            styleMonth(getChildAt(i));
        }
    }

    private void styleMonth(View child) {
        // Children that are not months are left alone.
        if (!(child instanceof MonthView)) {
            return;
        }
        MonthView month = (MonthView) child;
        // Colours never set leave the month's own defaults in place.
        if (titleTextColor != null) {
            month.setTitleTextColor(titleTextColor);
        }
        if (topDividerColor != null) {
            month.setDividerColor(topDividerColor);
        }
    }
}
