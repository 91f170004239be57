/*
 * Builds a wheel-based date picker from four WheelView columns (year, quarter, month, day)
 * inflated from a layout. init sets the top of the allowed range to the given date, then setSolar
 * gives each wheel a NumericWheelAdapter sized to that range and selects the date. setSolar also
 * installs listeners that rebuild the month, quarter and day wheels when the year or month
 * selection changes, with setReDay sizing the day wheel to the month's length. setCurrMode only
 * decides which wheels are shown, and the getters turn wheel indices back into values by adding
 * the range starts. Adapters and listeners are attached only by setSolar, so init or setSolar must
 * run before the wheels are read.
 */
package com.soldenor.mlplayer.ui.datepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.lorvoza.app.elearning.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class CustomDatePicker extends LinearLayout {
    /**
     * Mode values read by setViewVisible; they control visibility only and never change the
     * adapters or ranges.
     */
    public static final int MODE_YEAR = 1;
    public static final int MODE_MONTH = 2;
    public static final int MODE_QUARTER = 3;
    public static final int MODE_DATE = 4;

    /**
     * The default mode shows the year and month wheels.
     */
    private int currMode = MODE_MONTH;


    /**
     * Range bounds; the start fields are never reassigned here, while the end fields are
     * overwritten by init and lowered to month length by the day-capping code in setSolar.
     */
    private static final int DEFAULT_START_YEAR = 2000;
    private static final int DEFAULT_END_YEAR = 2100;
    private static final int DEFAULT_START_MONTH = 1;
    private static final int DEFAULT_END_MONTH = 12;
    private static final int DEFAULT_START_DAY = 1;
    private static final int DEFAULT_END_DAY = 31;
    private int startYear = DEFAULT_START_YEAR;
    private int endYear = DEFAULT_END_YEAR;
    private int startMonth = DEFAULT_START_MONTH;
    /**
     * Added to the quarter wheel index in getQuart, so index 0 reads as quarter 1.
     */
    private int startQuair = 1;
    private int endMonth = DEFAULT_END_MONTH;
    private int startDay = DEFAULT_START_DAY;
    private int endDay = DEFAULT_END_DAY;

    /**
     * Year currently chosen on the year wheel, written by setSolar and the year listener and read
     * by the month listener, because the month wheel index alone does not say which year it
     * belongs to.
     */
    private int currentYear;

    private WheelView yearView;
    private WheelView monthView;
    private WheelView dateView;
    private WheelView quarterView;

    public CustomDatePicker(Context context) {
        this(context, null);
    }

    public CustomDatePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates view_date_picker with this view as parent so the wheels become children; each id
     * must be a WheelView in that layout or the casts throw.
     */
    public CustomDatePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View view = LayoutInflater.from(context).inflate(R.layout.view_date_picker, this);
        yearView = (WheelView) view.findViewById(R.id.year);
        monthView = (WheelView) view.findViewById(R.id.month);
        dateView = (WheelView) view.findViewById(R.id.date);
        quarterView = (WheelView) view.findViewById(R.id.quarter);

    }

    /**
     * A null date means the current date.
     */
    public void init(Calendar date) {
        if (date == null) {
            date = Calendar.getInstance();
        }

        int currentYear = date.get(Calendar.YEAR);
        int currentMonth = date.get(Calendar.MONTH) + 1;
        int currentDay = date.get(Calendar.DAY_OF_MONTH);
        // The range end becomes the given date only when that date is after the start (2000-01-01
        // by default): init with 2024-05-17 sets the end to 2024/5/17, so no wheel goes past it. A
        // date on or before the start leaves the end at 2100-12-31.
        if (currentYear > startYear) {
            endYear = currentYear;
            endMonth = currentMonth;
            endDay = currentDay;
        } else if (currentYear == startYear) {
            if (currentMonth > startMonth) {
                endYear = currentYear;
                endMonth = currentMonth;
                endDay = currentDay;
            } else if (currentMonth == startMonth) {
                if (currentDay > startDay) {
                    endYear = currentYear;
                    endMonth = currentMonth;
                    endDay = currentDay;
                }
            }
        }
        // Month is passed 1-based because Calendar.MONTH counts from 0.
        setSolar(currentYear, currentMonth, currentDay);
        setViewVisible();
    }

    /**
     * Gives every wheel an adapter and selects the given date, where each wheel index is the value
     * minus that wheel's first value. It also creates and attaches the year and month listeners,
     * so calling it again replaces them.
     */
    public void setSolar(int currentYear, int currentMonth, int currentDay) {
        // Months with 31 and 30 days, matched through String.valueOf of the month number; any
        // month in neither list is treated as February.
        String[] months_big = {"1", "3", "5", "7", "8", "10", "12"};
        String[] months_little = {"4", "6", "9", "11"};
        final List<String> list_big = Arrays.asList(months_big);
        final List<String> list_little = Arrays.asList(months_little);

        // 年
        this.currentYear = currentYear;
        yearView.setAdapter(new NumericWheelAdapter(getContext(), startYear, endYear, R.string.year));
        // Index is the offset from the first year: 2024 with startYear 2000 selects item 24.
        yearView.setCurrentItem(currentYear - startYear);

        if (startYear == endYear) {
            monthView.setAdapter(new NumericWheelAdapter(getContext(), startMonth, endMonth, R.string.month));
            // Quarter count is endMonth divided by 3, rounded up: endMonth 5 gives 1 + 1 = 2
            // quarters, endMonth 6 gives 2. The selected quarter is (month - 1) / 3, so May
            // selects item 1, the second quarter.
            quarterView.setAdapter(new NumericWheelAdapter(getContext(), 1, endMonth / 3 + (endMonth % 3 == 0 ? 0 : 1), R.string.quart));
            quarterView.setCurrentItem((currentMonth - 1) / 3);
            // 月
            monthView.setCurrentItem(currentMonth - startMonth);
        } else {
            // The first year of the range begins at startMonth, the last year ends at endMonth,
            // and any year between them shows all twelve months.
            if (currentYear == startYear) {
                monthView.setAdapter(new NumericWheelAdapter(getContext(), startMonth, 12, R.string.month));
                monthView.setCurrentItem(currentMonth - startMonth);
                quarterView.setAdapter(new NumericWheelAdapter(getContext(), 1, 4, R.string.quart));
                quarterView.setCurrentItem((currentMonth - 1) / 3);

            } else {
                if (currentYear == endYear) {
                    monthView.setAdapter(new NumericWheelAdapter(getContext(), 1, endMonth, R.string.month));
                    monthView.setCurrentItem(currentMonth - 1);
                    quarterView.setAdapter(new NumericWheelAdapter(getContext(), 1, endMonth / 3 + (endMonth % 3 == 0 ? 0 : 1), R.string.quart));
                    quarterView.setCurrentItem((currentMonth - 1) / 3);

                } else {
                    monthView.setAdapter(new NumericWheelAdapter(getContext(), 1, 12, R.string.month));
                    monthView.setCurrentItem(currentMonth - 1);
                    quarterView.setAdapter(new NumericWheelAdapter(getContext(), 1, 4, R.string.quart));
                    quarterView.setCurrentItem((currentMonth - 1) / 3);
                }
            }
        }

        // 日
        Calendar dayCalendar = Calendar.getInstance();

        // dayCalendar carries the year and month to the day adapter, which sets a day on it to
        // work out weekday labels.
        dayCalendar.set(Calendar.YEAR, currentYear);
        Log.e("222222222222", "" + currentMonth);
        dayCalendar.set(Calendar.MONTH, currentMonth - 1);


        // When the range is a single month, the day wheel runs from startDay to endDay, with
        // endDay capped at the month's length. The leap test is divisible by 4 but not by 100, or
        // divisible by 400: 2000 and 2024 have 29 days in February, 1900 has 28.
        if (startYear == endYear && startMonth == endMonth) {
            if (list_big.contains(String.valueOf(currentMonth))) {
                if (endDay > 31) {
                    // The field itself is lowered, so later listener calls and getters see the
                    // capped end day.
                    endDay = 31;
                }
            } else if (list_little.contains(String.valueOf(currentMonth))) {
                if (endDay > 30) {
                    endDay = 30;
                }
            } else {
                if (((currentYear % 4 == 0) && (currentYear % 100 != 0)) || (currentYear % 400 == 0)) {
                    if (endDay > 29) {
                        endDay = 29;
                    }

                } else {
                    if (endDay > 28) {
                        endDay = 28;
                    }
                }
            }
            dateView.setAdapter(new NumericWheelAdapter(getContext(), startDay, endDay, R.string.day, dayCalendar));
            dateView.setCurrentItem(currentDay - startDay);
        } else {
            // The first month of the range starts at startDay, the last month ends at endDay, and
            // any other month runs from 1 to its full length.
            if (currentYear == startYear && currentMonth == startMonth) {
                if (list_big.contains(String.valueOf(currentMonth))) {
                    dateView.setAdapter(new NumericWheelAdapter(getContext(), startDay, 31, R.string.day, dayCalendar));
                } else if (list_little.contains(String.valueOf(currentMonth))) {
                    dateView.setAdapter(new NumericWheelAdapter(getContext(), startDay, 30, R.string.day, dayCalendar));
                } else {
                    if (((currentYear % 4 == 0) && (currentYear % 100 != 0)) || (currentYear % 400 == 0)) {
                        dateView.setAdapter(new NumericWheelAdapter(getContext(), startDay, 29, R.string.day, dayCalendar));

                    } else {
                        dateView.setAdapter(new NumericWheelAdapter(getContext(), startDay, 28, R.string.day, dayCalendar));
                    }
                }
                dateView.setCurrentItem(currentDay - startDay);
            } else {
                if (currentYear == endYear && currentMonth == endMonth) {
                    if (list_big.contains(String.valueOf(currentMonth))) {
                        if (endDay > 31) {
                            endDay = 31;
                        }
                        dateView.setAdapter(new NumericWheelAdapter(getContext(), 1, endDay, R.string.day, dayCalendar));
                    } else if (list_little.contains(String.valueOf(currentMonth))) {
                        if (endDay > 30) {
                            endDay = 30;
                        }
                        dateView.setAdapter(new NumericWheelAdapter(getContext(), 1, endDay, R.string.day, dayCalendar));
                    } else {
                        if (((currentYear % 4 == 0) && (currentYear % 100 != 0)) || (currentYear % 400 == 0)) {
                            if (endDay > 29) {
                                endDay = 29;
                            }
                            dateView.setAdapter(new NumericWheelAdapter(getContext(), 1, endDay, R.string.day, dayCalendar));

                        } else {
                            if (endDay > 28) {
                                endDay = 28;
                            }
                            dateView.setAdapter(new NumericWheelAdapter(getContext(), 1, endDay, R.string.day, dayCalendar));
                        }
                    }
                    // The item is currentDay - 1 because this wheel starts at day 1.
                    dateView.setCurrentItem(currentDay - 1);
                } else {
                    if (list_big.contains(String.valueOf(currentMonth))) {
                        dateView.setAdapter(new NumericWheelAdapter(getContext(), 1, 31, R.string.day, dayCalendar));
                    } else if (list_little.contains(String.valueOf(currentMonth))) {
                        dateView.setAdapter(new NumericWheelAdapter(getContext(), 1, 30, R.string.day, dayCalendar));
                    } else {
                        if (((currentYear % 4 == 0) && (currentYear % 100 != 0)) || (currentYear % 400 == 0)) {
                            dateView.setAdapter(new NumericWheelAdapter(getContext(), 1, 29, R.string.day, dayCalendar));

                        } else {
                            dateView.setAdapter(new NumericWheelAdapter(getContext(), 1, 28, R.string.day, dayCalendar));
                        }
                    }
                    dateView.setCurrentItem(currentDay - 1);
                }


            }
        }

        // On a year change, stores the year, rebuilds the month and quarter wheels for the months
        // allowed in it, clamps the month selection if the new wheel is shorter, then rebuilds the
        // day wheel through setReDay. An upper day of 31 is passed where the whole month is
        // allowed, and setReDay caps it to the real month length.
        WheelView.OnItemSelectedListener wheelListener_year = new WheelView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                int year_num = index + startYear;
                CustomDatePicker.this.currentYear = year_num;
                int currentItem = monthView.getCurrentItem();
                if (startYear == endYear) {
                    monthView.setAdapter(new NumericWheelAdapter(getContext(), startMonth, endMonth, R.string.month));
                    quarterView.setAdapter(new NumericWheelAdapter(getContext(), 1, endMonth / 3 + (endMonth % 3 == 0 ? 0 : 1), R.string.quart));
                    // For example, month item 7 with a month wheel that now has five items is
                    // clamped to item 4, and the quarter goes to (4 + startMonth - 1) / 3.
                    if (currentItem > monthView.getAdapter().getItemsCount() - 1) {
                        currentItem = monthView.getAdapter().getItemsCount() - 1;
                        monthView.setCurrentItem(currentItem);
                        quarterView.setCurrentItem((currentItem + startMonth - 1) / 3);
                    }
                    int month_num = currentItem + startMonth;

                    if (startMonth == endMonth) {
                        setReDay(year_num, month_num, startDay, endDay, list_big, list_little);
                    } else {
                        if (month_num == startMonth) {
                            setReDay(year_num, month_num, startDay, 31, list_big, list_little);
                        } else {
                            if (month_num == endMonth) {
                                setReDay(year_num, month_num, 1, endDay, list_big, list_little);
                            } else {
                                setReDay(year_num, month_num, 1, 31, list_big, list_little);
                            }
                        }
                    }

                } else {
                    if (year_num == startYear) {
                        monthView.setAdapter(new NumericWheelAdapter(getContext(), startMonth, 12, R.string.month));
                        quarterView.setAdapter(new NumericWheelAdapter(getContext(), 1, 4, R.string.quart));
                        if (currentItem > monthView.getAdapter().getItemsCount() - 1) {
                            currentItem = monthView.getAdapter().getItemsCount() - 1;
                            monthView.setCurrentItem(currentItem);
                            quarterView.setCurrentItem((currentItem + startMonth - 1) / 3);
                        }
                        int month_num = currentItem + startMonth;
                        if (month_num == startMonth) {
                            setReDay(year_num, month_num, startDay, 31, list_big, list_little);
                        } else {
                            setReDay(year_num, month_num, 1, 31, list_big, list_little);
                        }
                    } else {
                        if (year_num == endYear) {
                            monthView.setAdapter(new NumericWheelAdapter(getContext(), 1, endMonth, R.string.month));
                            quarterView.setAdapter(new NumericWheelAdapter(getContext(), 1, endMonth / 3 + (endMonth % 3 == 0 ? 0 : 1), R.string.quart));

                            // In the last year the wheel starts at January, so a month item 7 with
                            // endMonth 5 is clamped to item 4 (May) and the quarter to 4 / 3 = 1.
                            if (currentItem > monthView.getAdapter().getItemsCount() - 1) {
                                currentItem = monthView.getAdapter().getItemsCount() - 1;
                                monthView.setCurrentItem(currentItem);
                                quarterView.setCurrentItem(currentItem / 3);
                            }
                            int month_num = currentItem + 1;
                            if (month_num == endMonth) {
                                setReDay(year_num, month_num, 1, endDay, list_big, list_little);
                            } else {
                                setReDay(year_num, month_num, 1, 31, list_big, list_little);
                            }
                        } else {
                            monthView.setAdapter(new NumericWheelAdapter(getContext(), 1, 12, R.string.month));
                            quarterView.setAdapter(new NumericWheelAdapter(getContext(), 1, 4, R.string.quart));
                            // In a middle year the month index is kept, so the month is that index
                            // + 1.
                            setReDay(year_num, monthView.getCurrentItem() + 1, 1, 31, list_big, list_little);
                        }
                    }
                }
            }


        };

        // index + 1 is the month when the wheel starts at January; where the wheel starts at
        // startMonth, the month is startMonth + index, e.g. startMonth 3 and index 2 give May.
        WheelView.OnItemSelectedListener wheelListener_month = new WheelView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                int month_num = index + 1;
                // The year comes from the field kept up to date by setSolar and the year listener,
                // not from the year wheel.
                int selectedYear = CustomDatePicker.this.currentYear;
                if (startYear == endYear) {
                    month_num = startMonth + month_num - 1;
                    if (startMonth == endMonth) {
                        setReDay(selectedYear, month_num, startDay, endDay, list_big, list_little);
                    } else {

                        if (startMonth == month_num) {
                            setReDay(selectedYear, month_num, startDay, 31, list_big, list_little);
                        } else {
                            if (endMonth == month_num) {
                                setReDay(selectedYear, month_num, 1, endDay, list_big, list_little);
                            } else {
                                setReDay(selectedYear, month_num, 1, 31, list_big, list_little);
                            }
                        }
                    }
                } else {
                    if (selectedYear == startYear) {

                        month_num = startMonth + month_num - 1;
                        if (month_num == startMonth) {
                            setReDay(selectedYear, month_num, startDay, 31, list_big, list_little);
                        } else {
                            setReDay(selectedYear, month_num, 1, 31, list_big, list_little);
                        }
                    } else {
                        if (selectedYear == endYear) {
                            if (month_num == endMonth) {
                                setReDay(selectedYear, monthView.getCurrentItem() + 1, 1, endDay, list_big, list_little);
                            } else {
                                setReDay(selectedYear, monthView.getCurrentItem() + 1, 1, 31, list_big, list_little);
                            }
                        } else {

                            setReDay(selectedYear, month_num, 1, 31, list_big, list_little);
                        }
                    }
                }
            }
        };


        yearView.setOnItemSelectedListener(wheelListener_year);
        monthView.setOnItemSelectedListener(wheelListener_month);
    }

    /**
     * Rebuilds the day wheel from startDay to endDay for the given month, capping endDay at the
     * month's length, and keeps the previous selected index unless the new wheel is shorter. The
     * parameters hide the fields of the same name, so this capping changes only the local value.
     */
    private void setReDay(int year_num, int monthOfYear, int startDay, int endDay, List<String> list_big, List<String> list_little) {
        // Read before setAdapter so the old position survives the rebuild.
        int maxItem = dateView.getCurrentItem();
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.set(Calendar.YEAR, year_num);
        mCalendar.set(Calendar.MONTH, monthOfYear - 1);
        if (list_big.contains(String.valueOf(monthOfYear))) {

            if (endDay > 31) {
                endDay = 31;
            }
            dateView.setAdapter(new NumericWheelAdapter(getContext(), startDay, endDay, R.string.day, mCalendar));
        } else if (list_little.contains(String.valueOf(monthOfYear))) {

            if (endDay > 30) {
                endDay = 30;
            }
            dateView.setAdapter(new NumericWheelAdapter(getContext(), startDay, endDay, R.string.day, mCalendar));
        } else {
            if (((year_num % 4 == 0) && (year_num % 100 != 0)) || (year_num % 400 == 0)) {
                if (endDay > 29) {
                    endDay = 29;
                }
                dateView.setAdapter(new NumericWheelAdapter(getContext(), startDay, endDay, R.string.day, mCalendar));

            } else {
                if (endDay > 28) {
                    endDay = 28;
                }
                dateView.setAdapter(new NumericWheelAdapter(getContext(), startDay, endDay, R.string.day, mCalendar));
            }
        }
        // For example, the 31st (item 30) selected while moving to February 2023 gives a 28-item
        // wheel, so the selection moves to item 27, the 28th.
        if (maxItem > dateView.getAdapter().getItemsCount() - 1) {
            maxItem = dateView.getAdapter().getItemsCount() - 1;
            dateView.setCurrentItem(maxItem);
        }
    }


    /**
     * 初始化当前显示View
     */
    private void setViewVisible() {
        // The year wheel is always shown: MODE_YEAR adds nothing, MODE_QUARTER adds the quarter
        // wheel, MODE_MONTH adds the month wheel, and any other value, including MODE_DATE, adds
        // the month and day wheels.
        yearView.setVisibility(VISIBLE);
        if (currMode == MODE_YEAR) {
            monthView.setVisibility(GONE);
            dateView.setVisibility(GONE);
            quarterView.setVisibility(GONE);
        } else {
            if (currMode == MODE_QUARTER) {
                monthView.setVisibility(GONE);
                dateView.setVisibility(GONE);
                quarterView.setVisibility(VISIBLE);
            } else {
                if (currMode == MODE_MONTH) {
                    monthView.setVisibility(VISIBLE);
                    dateView.setVisibility(GONE);
                    quarterView.setVisibility(GONE);
                } else {
                    monthView.setVisibility(VISIBLE);
                    dateView.setVisibility(VISIBLE);
                    quarterView.setVisibility(GONE);
                }
            }
        }

    }

    /**
     * Only changes which wheels are visible, so it can be called before or after init.
     */
    public void setCurrMode(int currMode) {
        this.currMode = currMode;
        setViewVisible();
    }

    /**
     * Each getter reverses the index mapping by adding the start value of its range.
     */
    public int getYear() {
        return yearView.getCurrentItem() + startYear;
    }

    public int getMonth() {
        return monthView.getCurrentItem() + startMonth;
    }

    public int getDay() {
        return dateView.getCurrentItem() + startDay;
    }

    public int getQuart() {
        return quarterView.getCurrentItem() + startQuair;
    }
}
