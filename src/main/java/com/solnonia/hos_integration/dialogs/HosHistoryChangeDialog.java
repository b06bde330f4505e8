/*
 * History-change dialog that finishes its host activity once it is dismissed.
 */
package com.solnonia.hos_integration.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;

import com.solnonia.drivertraq.dialogs.HistoryChangeDialog;

import org.joda.time.LocalDate;

public class HosHistoryChangeDialog extends HistoryChangeDialog {
    public static final String TAG = HosHistoryChangeDialog.class.getSimpleName();

    public static HosHistoryChangeDialog newInstance() {
        // Takes the arguments that the base class's createNewEvent builds for today's date and a
        // null second argument, and moves them onto this subclass. That factory returns a
        // base-class instance, so its arguments are copied rather than its dialog being used.
        Bundle args = HistoryChangeDialog.Companion.createNewEvent(LocalDate.now(), null).getArguments();
        HosHistoryChangeDialog fragment = new HosHistoryChangeDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        if (getActivity() != null) getActivity().finish();
    }
}
