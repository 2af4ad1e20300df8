/*
 * A date-and-time field with two tappable texts: one opens a date picker and the other a time
 * picker. Each picker starts from the current value, or from the present moment if there is none.
 * It changes only its own part of a Calendar and passes the result to setValue, which refreshes
 * both texts and reports the change. The value is a Date stored as a Serializable in the arguments
 * or saved state, and it stays null until a picker sets it.
 */
package com.fenrovan.spot.fragments.details;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fenrovan.spot.R;
import com.fenrovan.spot.models.DetailDefinition;

import java.util.Calendar;
import java.util.Date;

public class DateTimeDetailFragment extends DetailFragment {

    TextView dateView;
    TextView timeView;
    Date value;

    public static DateTimeDetailFragment newInstance(DetailDefinition definition, Date value) {
        DateTimeDetailFragment fragment = new DateTimeDetailFragment();
        fragment.putDefinitionArgs(definition);
        if (value != null) {
            fragment.putValueArgs(fragment.getArguments(), value);
        }
        return fragment;
    }

    @Override
    public Date getValue() {
        return value;
    }

    protected void putValueArgs(Bundle args, Date value) {
        args.putSerializable("value", value);
    }

    @Override
    protected void getValueArgs(Bundle args) {
        value = (Date) args.getSerializable("value");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (value != null) {
            putValueArgs(outState, value);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_detail_date_time, container, false);
        initLabel(view);
        dateView = (TextView) view.findViewById(R.id.date_value);
        timeView = (TextView) view.findViewById(R.id.time_value);
        updateViews();

        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar calendar = getCalendar();
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
                        // Sets year, month and day only, so the hour, minute and seconds of the
                        // current value (or of now, when empty) are kept. The month is zero-based
                        // in both the picker and Calendar.
                        calendar.set(year, month, dayOfMonth);
                        setValue(calendar.getTime());
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        timeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar calendar = getCalendar();
                new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
                        // Only hour and minute change; date, seconds and milliseconds come from
                        // the starting calendar. Picking 14:30 on an empty field therefore yields
                        // today at 14:30 with the present seconds.
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        setValue(calendar.getTime());
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                        DateFormat.is24HourFormat(getActivity())).show();
            }
        });
        return view;
    }

    /**
     * Returns a new Calendar set to the value, or to the present moment when the value is null.
     * The pickers change this Calendar, not the stored Date, so cancelling a dialog leaves the
     * value as it was.
     */
    private Calendar getCalendar() {
        Calendar calendar = Calendar.getInstance();
        if (value != null) {
            calendar.setTime(value);
        }
        return calendar;
    }

    protected void setValue(Date value) {
        this.value = value;
        updateViews();
        valueChanged(value);
    }

    /**
     * Must run only after onCreateView has found both views. Date and time follow the device's
     * locale and its 12/24-hour setting, and a null value clears both texts.
     */
    private void updateViews() {
        if (value == null) {
            dateView.setText(null);
            timeView.setText(null);
        } else {
            dateView.setText(DateFormat.getDateFormat(getActivity()).format(value));
            timeView.setText(DateFormat.getTimeFormat(getActivity()).format(value));
        }
    }
}
