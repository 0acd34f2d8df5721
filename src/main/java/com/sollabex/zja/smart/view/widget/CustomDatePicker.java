/*
 * Asks for a date, and for a time as well when showSpecificTime(true) was set, using the system
 * dialogs. It starts from a given "yyyy-MM-dd HH:mm" value. The date dialog is limited to the
 * start and end dates, and the final value is clamped to them. The result goes to the handler as
 * "yyyy-MM-dd HH:mm", or only the date part when no time was asked for.
 */
package com.sollabex.zja.smart.view.widget;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期时间选择对话框：先选日期，showSpecificTime为true时再选时分，
 * 结果限定在起止时间之内，以"yyyy-MM-dd HH:mm"（不选时分时"yyyy-MM-dd"）回调
 */
public class CustomDatePicker {

    public interface ResultHandler {
        void handle(String time);
    }

    /**
     * This single pattern is used both to parse every input and to format the result.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
    private final Context context;
    private final ResultHandler handler;
    private final Calendar startCalendar = Calendar.getInstance();
    private final Calendar endCalendar = Calendar.getInstance();
    private boolean showTime;

    public CustomDatePicker(Context context, ResultHandler resultHandler, String startDate, String endDate) {
        this.context = context;
        this.handler = resultHandler;
        // A bound that fails to parse becomes the current time, through parse.
        startCalendar.setTime(parse(startDate));
        endCalendar.setTime(parse(endDate));
    }

    public void showSpecificTime(boolean show) {
        showTime = show;
    }

    /**
     * The value is ignored, and the call has no effect.
     */
    public void setIsLoop(boolean isLoop) {
        //系统的日期/时间对话框本身没有循环滚动，无需设置
    }

    /** 以time（"yyyy-MM-dd HH:mm"）为初始值弹出选择框 */
    public void show(String time) {
        // Holds the initial value and collects the picks. Fields not picked keep the initial
        // value's time, seconds included.
        final Calendar selected = Calendar.getInstance();
        selected.setTime(parse(time));
        DatePickerDialog dateDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // This sets only the date, so without a time step the initial hour and minute
                // stay.
                selected.set(year, month, dayOfMonth);
                if (!showTime) {
                    finish(selected);
                    return;
                }
                new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        selected.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        selected.set(Calendar.MINUTE, minute);
                        finish(selected);
                    }
                }, selected.get(Calendar.HOUR_OF_DAY), selected.get(Calendar.MINUTE), true).show();
            }
        }, selected.get(Calendar.YEAR), selected.get(Calendar.MONTH), selected.get(Calendar.DAY_OF_MONTH));
        // These limits bound dates only, which is why finish still clamps the time.
        dateDialog.getDatePicker().setMinDate(startCalendar.getTimeInMillis());
        dateDialog.getDatePicker().setMaxDate(endCalendar.getTimeInMillis());
        dateDialog.show();
    }

    private void finish(Calendar selected) {
        // A time outside the limits on an edge day is pulled to the limit. With an end of 18:00
        // and 20:30 picked on that day, the result is 18:00.
        if (selected.before(startCalendar)) {
            selected.setTime(startCalendar.getTime());
        } else if (selected.after(endCalendar)) {
            selected.setTime(endCalendar.getTime());
        }
        String result = format.format(selected.getTime());
        // The first 10 characters of the formatted string are the "yyyy-MM-dd" part.
        handler.handle(showTime ? result : result.substring(0, 10));
    }

    private Date parse(String time) {
        try {
            return format.parse(time);
        } catch (ParseException e) {
            // Unparseable or wrongly shaped input gives the current time instead of an error.
            return new Date();
        }
    }
}
