/*
 * Shows the platform date picker, starting from a time in milliseconds, and forwards the chosen
 * date to whichever of the activity or target fragment implements OnDateSetListener.
 */
package com.solnonia.vtlib.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.widget.DatePicker;

import org.joda.time.DateTime;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    public static DatePickerFragment newInstance(long millis) {
        Bundle b = new Bundle();
        b.putLong("ARG_DATE_MILLIS", millis);

        DatePickerFragment dialogFragment = new DatePickerFragment();
        dialogFragment.setArguments(b);

        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        long millis = getArguments().getLong("ARG_DATE_MILLIS", 0);
        DateTime now;

        // Zero, which also covers a missing argument, opens at the current date. Any other value
        // is read as epoch milliseconds in the default time zone.
        if (millis == 0) {
            now = DateTime.now();
        } else {
            now = new DateTime(millis);
        }

        // Joda months run from 1 to 12 while the picker counts from 0, so March (3) is passed as
        // 2.
        DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                this,
                now.getYear(),
                now.getMonthOfYear() - 1,
                now.getDayOfMonth());

        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The activity is asked before the target fragment. The month is forwarded unchanged,
        // still zero-based.
        if (getActivity() instanceof DatePickerDialog.OnDateSetListener) {
            ((DatePickerDialog.OnDateSetListener)getActivity()).onDateSet(view, year, month, day);
        } else if (getTargetFragment() instanceof DatePickerDialog.OnDateSetListener) {
            ((DatePickerDialog.OnDateSetListener)getTargetFragment()).onDateSet(view, year, month, day);
        }
    }
}
