package com.galneno.controls.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A month calendar: a header with the month and buttons to the month before and after, a row of
 * week day names and a grid of the month's days. Tapping a day selects it and reports it through
 * dateSelectedListener.
 */
public class nvkDatePicker extends LinearLayout {

    public interface DateSelectedListener {
        /**
         * @param stamp           the selected day at 00:00 local time, in milliseconds
         * @param dateYYYY_MM_DD  the selected day as "yyyy-MM-dd"
         * @param month           0 for January, as in selectedMonth
         */
        void DateSelected(long stamp, String dateYYYY_MM_DD, int day, int month, int year);
    }

    public DateSelectedListener dateSelectedListener;

    /**
     * The selected date; the month counts from 0 for January. It starts at today.
     */
    public int selectedDay;
    public int selectedMonth;
    public int selectedYear;

    private static final int COLOR_TEXT = Color.parseColor("#333333");
    private static final int COLOR_WEEKDAY = Color.parseColor("#888888");
    private static final int COLOR_SELECTED = Color.parseColor("#0092F4");

    private Locale locale = Locale.getDefault();
    private int shownMonth;
    private int shownYear;

    private TextView viewTitle;
    private final TextView[] viewWeekDays = new TextView[7];
    private final TextView[] viewDays = new TextView[42];

    public nvkDatePicker(Context context) {
        super(context);
        InitializeLayout();
    }

    public nvkDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        InitializeLayout();
    }

    public nvkDatePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        InitializeLayout();
    }

    private void InitializeLayout() {
        setOrientation(VERTICAL);

        Calendar today = Calendar.getInstance();
        selectedDay = today.get(Calendar.DAY_OF_MONTH);
        selectedMonth = today.get(Calendar.MONTH);
        selectedYear = today.get(Calendar.YEAR);

        LinearLayout header = new LinearLayout(getContext());
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TextView viewPrevious = NewCell("<", COLOR_SELECTED);
        viewPrevious.setOnClickListener(v -> ShowMonth(shownMonth - 1, shownYear));
        header.addView(viewPrevious, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        viewTitle = NewCell("", COLOR_TEXT);
        viewTitle.setTypeface(Typeface.DEFAULT_BOLD);
        header.addView(viewTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 5));

        TextView viewNext = NewCell(">", COLOR_SELECTED);
        viewNext.setOnClickListener(v -> ShowMonth(shownMonth + 1, shownYear));
        header.addView(viewNext, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        LinearLayout weekDays = NewRow();
        for (int i = 0; i < 7; i++) {
            viewWeekDays[i] = NewCell("", COLOR_WEEKDAY);
            weekDays.addView(viewWeekDays[i], new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }

        for (int row = 0; row < 6; row++) {
            LinearLayout week = NewRow();
            for (int column = 0; column < 7; column++) {
                final TextView viewDay = NewCell("", COLOR_TEXT);
                viewDay.setOnClickListener(v -> {
                    if (v.getTag() != null) SelectDay((Integer) v.getTag());
                });
                viewDays[row * 7 + column] = viewDay;
                week.addView(viewDay, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
        }

        DisplayDays();
    }

    private LinearLayout NewRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    private TextView NewCell(String text, int color) {
        TextView cell = new TextView(getContext());
        cell.setText(text);
        cell.setTextColor(color);
        cell.setGravity(Gravity.CENTER);
        cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        cell.setPadding(0, padding, 0, padding);
        return cell;
    }

    /**
     * Month and week day names follow this locale, and so does the first day of the week.
     */
    public void SetLocale(Locale locale) {
        this.locale = locale;
        ShowMonth(shownMonth, shownYear);
    }

    /**
     * Shows the month of the selected date, with the selected day marked.
     */
    public void DisplayDays() {
        ShowMonth(selectedMonth, selectedYear);
    }

    private void ShowMonth(int month, int year) {
        Calendar calendar = Calendar.getInstance(locale);
        calendar.clear();
        // Calendar rolls month -1 and 12 over into the year before and after.
        calendar.set(year, month, 1);
        shownMonth = calendar.get(Calendar.MONTH);
        shownYear = calendar.get(Calendar.YEAR);

        viewTitle.setText(new SimpleDateFormat("LLLL yyyy", locale).format(calendar.getTime()));

        int first_day_of_week = calendar.getFirstDayOfWeek();
        Calendar week_day = Calendar.getInstance(locale);
        week_day.set(Calendar.DAY_OF_WEEK, first_day_of_week);
        SimpleDateFormat week_day_format = new SimpleDateFormat("EEE", locale);
        for (int i = 0; i < 7; i++) {
            viewWeekDays[i].setText(week_day_format.format(week_day.getTime()));
            week_day.add(Calendar.DAY_OF_MONTH, 1);
        }

        // Empty cells before day 1 put it under its week day.
        int offset = (calendar.get(Calendar.DAY_OF_WEEK) - first_day_of_week + 7) % 7;
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        boolean selected_month = shownMonth == selectedMonth && shownYear == selectedYear;

        for (int i = 0; i < viewDays.length; i++) {
            TextView viewDay = viewDays[i];
            int day = i - offset + 1;
            if (day < 1 || day > days) {
                viewDay.setText("");
                viewDay.setTag(null);
                viewDay.setBackgroundColor(Color.TRANSPARENT);
                continue;
            }
            viewDay.setText(String.valueOf(day));
            viewDay.setTag(day);
            boolean selected = selected_month && day == selectedDay;
            viewDay.setTextColor(selected ? Color.WHITE : COLOR_TEXT);
            viewDay.setBackgroundColor(selected ? COLOR_SELECTED : Color.TRANSPARENT);
        }
    }

    private void SelectDay(int day) {
        selectedDay = day;
        selectedMonth = shownMonth;
        selectedYear = shownYear;
        ShowMonth(shownMonth, shownYear);

        if (dateSelectedListener != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(selectedYear, selectedMonth, selectedDay);
            String date = String.format(Locale.US, "%04d-%02d-%02d", selectedYear, selectedMonth + 1, selectedDay);
            dateSelectedListener.DateSelected(calendar.getTimeInMillis(), date, selectedDay, selectedMonth, selectedYear);
        }
    }
}
