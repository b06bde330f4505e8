/*
 * Lets the user pick a date and a time in one custom dialog and returns the result as a Joda
 * DateTime. onCreateDialog starts both pickers at the argument time, wires two buttons that swap
 * which picker is visible, and wires cancel and confirm buttons. Every date or time change
 * rebuilds selectedDateTime from both pickers through updateDateTime. Confirming sends that value
 * to the activity, else the target fragment, else the listener, and then dismisses the dialog.
 */
package com.solnonia.vtlib.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.solnonia.vtlib.R;

import org.joda.time.DateTime;

public class DateTimePickerFragment extends DialogFragment implements DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {
    private DatePicker datePicker;
    private TimePicker timePicker;
    /**
     * Holds the value that confirm reports. It starts as the argument time and is replaced on each
     * picker change.
     */
    private DateTime selectedDateTime;
    private DateTimeListener listener;

    public static DateTimePickerFragment newInstance(long millis) {
        Bundle b = new Bundle();
        b.putLong("ARG_DATE_MILLIS", millis);

        DateTimePickerFragment dialogFragment = new DateTimePickerFragment();
        dialogFragment.setArguments(b);

        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_date_time_picker, null);

        long millis = getArguments().getLong("ARG_DATE_MILLIS", 0);

        // Zero means now, so newInstance(0) opens at the current date and time.
        if (millis == 0) {
            selectedDateTime = DateTime.now();
        } else {
            selectedDateTime = new DateTime(millis);
        }

        datePicker = (DatePicker)dialogView.findViewById(R.id.datePicker);
        // The picker month is zero-based, hence the minus one. init also registers this fragment
        // for date changes.
        datePicker.init(selectedDateTime.getYear(), selectedDateTime.getMonthOfYear() - 1, selectedDateTime.getDayOfMonth(), this);

        timePicker = (TimePicker)dialogView.findViewById(R.id.timePicker);
        timePicker.setOnTimeChangedListener(this);

        // setHour and setMinute exist only from API 23 (M), so older devices use setCurrentHour
        // and setCurrentMinute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePicker.setHour(selectedDateTime.getHourOfDay());
            timePicker.setMinute(selectedDateTime.getMinuteOfHour());
        } else {
            timePicker.setCurrentHour(selectedDateTime.getHourOfDay());
            timePicker.setCurrentMinute(selectedDateTime.getMinuteOfHour());
        }

        dialogView.findViewById(R.id.setDate).setOnClickListener(view -> {
            // INVISIBLE hides one picker but keeps its space in the layout, and both pickers stay
            // in the view.
            timePicker.setVisibility(View.INVISIBLE);
            datePicker.setVisibility(View.VISIBLE);
        });


        dialogView.findViewById(R.id.setTime).setOnClickListener(view -> {
            timePicker.setVisibility(View.VISIBLE);
            datePicker.setVisibility(View.INVISIBLE);
        });

        Button negativeButton = (Button)dialogView.findViewById(R.id.negative);
        negativeButton.setVisibility(View.VISIBLE);
        negativeButton.setText(getText(R.string.cancel));
        negativeButton.setOnClickListener(view -> dismiss());

        dialogView.findViewById(R.id.positive).setOnClickListener(view -> {
            if (getActivity() instanceof DateTimeListener) {
                ((DateTimeListener)getActivity()).onDateTimeSet(this, selectedDateTime);
            } else if (getTargetFragment() instanceof DateTimeListener) {
                ((DateTimeListener)getTargetFragment()).onDateTimeSet(this, selectedDateTime);
            } else if (listener != null) {
                listener.onDateTimeSet(this, selectedDateTime);
            }

            dismiss();
        });

        Dialog dialog = new Dialog(getActivity());

        dialog.setContentView(dialogView);

        return dialog;
    }

    public void setListener(DateTimeListener listener) {
        this.listener = listener;
    }

    @Override
    public void show(FragmentManager fm, final String tag) {
        super.show(fm, tag);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        updateDateTime();
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        updateDateTime();
    }

    private void updateDateTime() {
        int hour;
        int minute;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hour = timePicker.getHour();
            minute = timePicker.getMinute();
        } else {
            hour = timePicker.getCurrentHour();
            minute = timePicker.getCurrentMinute();
        }

        // The month goes back to Joda's 1-based count, and seconds and milliseconds become zero,
        // so after any change 10:15:42 becomes 10:15:00. Without a change, the argument time is
        // reported unchanged.
        selectedDateTime = new DateTime(datePicker.getYear(),
                datePicker.getMonth() + 1,
                datePicker.getDayOfMonth(),
                hour,
                minute);
    }

    public interface DateTimeListener {
        void onDateTimeSet(DialogFragment dialog, DateTime dateTime);
    }
}
