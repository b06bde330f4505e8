/*
 * Asks a yes/no confirmation and updates the current daily log to match. onCreate fetches the
 * daily log manager that onClick needs. onClick loads the daily log for now, adds or removes the
 * ShortHaulNoLog exception, saves the log and dismisses the dialog.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.solnonia.model.IDriverDaily;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.HosException;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.util.DailyLogManager;

import org.joda.time.DateTime;

public class EdConfirmDialog extends SessionDialogFragment implements DialogInterface.OnClickListener
{
    private DailyLogManager dailyLogSaver;

    public static EdConfirmDialog newInstance()
    {
        return new EdConfirmDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        dailyLogSaver = getApplicationComponent().getDailyLogManager();
    }

    @Override
    public Dialog onCreateDialog(Bundle icicle)
    {
        String message = getString(R.string.ed_confirmation_dialog_message);
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.ed_confirmation_dialog_title))
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.yes), this)
                .setNegativeButton(getResources().getString(R.string.no), this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        // The log is fetched and saved for either button, so an answer that changes nothing still
        // writes the daily back.
        IDriverDaily daily = getHosAlgorithm().getDailyLog(DateTime.now());

        switch (i)
        {
            case DialogInterface.BUTTON_POSITIVE:
                // Yes adds the exception only when the preferred country is USA; in any other
                // country the log is saved unchanged.
                if (getUserPreferenceUtil().getCountry() == Country.USA)
                    daily.getExceptions().add(HosException.ShortHaulNoLog);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                // No removes the exception whatever the country.
                daily.getExceptions().remove(HosException.ShortHaulNoLog);
                break;
        }

        dailyLogSaver.saveDaily(getUserSession(), daily);

        dialogInterface.dismiss();
    }
}
