/*
 * Shows a dialog with a 24-hour TimePicker starting at the current time and, on confirm, writes
 * the chosen time as "HH:mm" into a given TextView. show builds the dialog and seeds timeResult.
 * Each picker change calls onTimeChanged, which recomputes timeResult through onDateChanged, so
 * the confirm button writes the latest computed value.
 */
package com.cyritro.haascloudfingerprintlock.mywidgetview;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cyritro.haascloudfingerprintlock.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MyTimePicker implements
        TimePicker.OnTimeChangedListener {

    private FragmentActivity activity;

    private TimePicker timePicker;

    private AlertDialog ad;
    /**
     * Last formatted time; read only by the confirm button.
     */
    private String timeResult;


    public MyTimePicker(FragmentActivity activity) {
        this.activity = activity;
    }
    public void init(TimePicker timePicker) {
        Calendar calendar = Calendar.getInstance();
        timePicker.setIs24HourView(true);
        timePicker.setOnTimeChangedListener(this);

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
    }

    public AlertDialog show(final TextView tv) {
        LinearLayout dateTimeLayout = (LinearLayout) activity.getLayoutInflater().inflate(
                R.layout.common_time, null);
        timePicker = (TimePicker) dateTimeLayout.findViewById(R.id.timepicker);
        init(timePicker);

        ad = new AlertDialog.Builder(activity).setTitle(R.string.choose_time)
                .setView(dateTimeLayout)
                .setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        tv.setText(timeResult);
                    }
                })
                .setNegativeButton(R.string.button_cancal, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();

        // Computes timeResult once after showing, so confirming without touching the picker still
        // writes the current time instead of null.
        onDateChanged(null, 0, 0, 0);
        return ad;
    }


    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        onDateChanged(null, 0, 0, 0);
    }

    /**
     * Ignores all its arguments and reads the hour and minute from timePicker, so show must have
     * run first. The date fields are set to zero and only hour and minute are formatted, so 9 and
     * 5 give "09:05".
     */
    public void onDateChanged(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {

        Calendar calendar = Calendar.getInstance();

        calendar.set(0, 0, 0, timePicker.getCurrentHour(), timePicker
                .getCurrentMinute());
        SimpleDateFormat sdf =new SimpleDateFormat("HH:mm");
        timeResult=sdf.format(calendar.getTime());
    }


}
