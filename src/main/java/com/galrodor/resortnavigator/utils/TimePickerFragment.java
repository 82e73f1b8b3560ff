package com.galrodor.resortnavigator.utils;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * Shows a TimePickerDialog that opens on the time given in the arguments "hour" and "minute", in
 * the device's 12/24-hour style, and reports the chosen time (hour 0-23) to the listener set with
 * setCallBack.
 */
public class TimePickerFragment extends DialogFragment {
    private TimePickerDialog.OnTimeSetListener onTimeSet;

    public TimePickerFragment() {
    }

    public void setCallBack(TimePickerDialog.OnTimeSetListener onTime) {
        onTimeSet = onTime;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing arguments fall back to the current time.
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        Bundle args = getArguments();
        if (args != null) {
            hour = args.getInt("hour", hour);
            minute = args.getInt("minute", minute);
        }
        return new TimePickerDialog(requireActivity(), onTimeSet, hour, minute,
                DateFormat.is24HourFormat(requireActivity()));
    }
}
