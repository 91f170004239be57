/*
 * Supplies a WheelView with the inclusive integer range minValue..maxValue, where index i maps to
 * minValue + i. The label depends on the resource id given: year and month append that resource
 * string, and day formats the number with a weekday name computed from the Calendar passed to the
 * five-argument constructor. Any other id, such as the quarter label, shows the bare number.
 */
package com.soldenor.mlplayer.ui.datepicker;

import android.content.Context;

import com.lorvoza.app.elearning.R;

import java.util.Calendar;

public class NumericWheelAdapter implements WheelView.WheelAdapter<Integer> {
    /**
     * The default max value
     */
    public static final int DEFAULT_MAX_VALUE = 9;
    /**
     * The default min value
     */
    private static final int DEFAULT_MIN_VALUE = 0;
    private Context context = null;
    private int lableID = 0;
    /**
     * Holds the year and month for day labels; getItemString overwrites its day of month on every
     * call.
     */
    Calendar minCalendar = null;
    String weeks[] = null;
    // Values
    private int minValue;
    private int maxValue;


    /**
     * Default constructor
     *
     * @param minValue the wheel min value
     * @param maxValue the wheel max value
     */
    public NumericWheelAdapter(Context context , int minValue, int maxValue, int lableID) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.context = context;
        this.lableID = lableID;
    }

    /**
     * Only this constructor loads the weekday names, so day labels need it, since they read both
     * minCalendar and weeks.
     */
    public NumericWheelAdapter(Context context, int minValue, int maxValue, int lableID , Calendar minCalendar) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.context = context;
        this.lableID = lableID;
        this.minCalendar = minCalendar;
        weeks = context.getResources().getStringArray(R.array.week_list);
    }

    @Override
    public Integer getItem(int index) {
        // An index outside the range gives 0 instead of throwing.
        if (index >= 0 && index < getItemsCount()) {
            return minValue + index;
        }
        return 0;
    }

    @Override
    public String getItemString(int index) {
        String str = "";
        switch (lableID) {
            case R.string.year:
                str = getItem(index) + context.getString(R.string.year);
                break;
            case R.string.month:
                str = getItem(index) + context.getString(R.string.month);
                break;
            case R.string.day:
                minCalendar.set(Calendar.DAY_OF_MONTH, getItem(index).intValue());
                // DAY_OF_WEEK runs from 1 (Sunday) to 7, so week - 1 indexes weeks from 0, and
                // week_list needs seven entries starting with Sunday.
                int week = minCalendar.get(Calendar.DAY_OF_WEEK);
                str = getItem(index) + context.getString(R.string.day, weeks[week - 1]);
                break;
            default:
                str = getItem(index).toString();
                break;
        }
        return str;
    }

    @Override
    public int getItemsCount() {
        // The range is inclusive: 1..31 gives 31 items.
        return maxValue - minValue + 1;
    }

    @Override
    public int indexOf(Integer object) {
        try {
            // A null object throws inside the try and gives -1; no range check is made, so values
            // outside the range give negative or too-large indices.
            return object.intValue() - minValue;
        } catch (Exception e) {
            return -1;
        }
    }
}
