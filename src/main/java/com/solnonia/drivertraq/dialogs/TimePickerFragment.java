/*
 * Wraps a TimePickerDialog in a fragment whose title, starting hour and starting minute come from
 * its arguments. It uses 24-hour mode when the device is set to it. The picked time goes to the
 * first receiver that fits: the target fragment as TimeSetCallback (with the request code), then
 * the target as a plain OnTimeSetListener, then the hosting activity. If none of them fits, the
 * result is dropped.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.solnonia.vtlib.R;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    public static TimePickerFragment newInstance(String title, int hours, int minutes) {

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt("hour", hours);
        args.putInt("minute", minutes);

        TimePickerFragment fragment = new TimePickerFragment();
        fragment.setArguments(args);

        return fragment;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("title");
        // Missing hour or minute arguments fall back to 0, so the picker opens at 00:00.
        int hour = getArguments().getInt("hour", 0);
        int minute = getArguments().getInt("minute", 0);

        TimePickerDialog dialog = new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));

        // A null title keeps the picker's default title; otherwise the title is inserted into the
        // log-time title format.
        if (title != null) {
            dialog.setTitle(String.format(getString(R.string.set_log_time_title_format), title));
        }

        return dialog;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

        if (getTargetFragment() instanceof TimeSetCallback) {
            ((TimeSetCallback) getTargetFragment()).onTimeSetResult(getTargetRequestCode(), view, hourOfDay, minute);

        } else if (getTargetFragment() instanceof TimePickerDialog.OnTimeSetListener) {
            ((TimePickerDialog.OnTimeSetListener) getTargetFragment()).onTimeSet(view, hourOfDay, minute);


        } else if (getActivity() instanceof TimePickerDialog.OnTimeSetListener) {
            ((TimePickerDialog.OnTimeSetListener) getActivity()).onTimeSet(view, hourOfDay, minute);
        }
    }

    /**
     * Passes the request code from setTargetFragment, so one target can tell several pickers
     * apart.
     */
    public interface TimeSetCallback {
        void onTimeSetResult(int requestCode, TimePicker view, int hourOfDay, int minute);
    }

}
