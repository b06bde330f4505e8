/*
 * Gain-time dialog for a host activity. newInstance passes no arguments, and dismissing the dialog
 * finishes the activity unless the fragment is already detached and getActivity() returns null.
 */
package com.solnonia.hos_integration.dialogs;

import android.content.DialogInterface;

import com.solnonia.drivertraq.dialogs.GainTimeDialog;

public class HosGainTimeAtDialog extends GainTimeDialog {

    public static final String HOS_GAIN_TIME_AT_DIALOG_TAG = "GainTimeAtDialog";

    public static HosGainTimeAtDialog newInstance() {
        return new HosGainTimeAtDialog();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        if (getActivity() != null) getActivity().finish();
    }
}
