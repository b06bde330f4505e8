/*
 * Asks whether to uncertify the daily log for one date. On confirmation it marks the log
 * uncertified, clears its totals, saves it and shows a success notice. The date and an optional
 * extras bundle travel in the arguments; onCreateDialog reads them and takes a custom message from
 * the extras or falls back to a default. UncertifyListener then uses the stored date and the daily
 * log manager fetched in onCreate.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.solnonia.model.IDriverDaily;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.ActionDialog;
import com.solnonia.vtlib.util.DailyLogManager;

import org.joda.time.Duration;
import org.joda.time.LocalDate;

public class UncertifyLogDialog extends SessionDialogFragment
{
    private DailyLogManager dailyLogSaver;

    /**
     * Read from the arguments in onCreateDialog; UncertifyListener relies on it being set there.
     */
    private LocalDate date;


    public static UncertifyLogDialog newInstance(LocalDate date)
    {
        return newInstance(date, null);
    }

    /**
     * extras may be null; an optional "message" string in it replaces the default text.
     */
    public static UncertifyLogDialog newInstance(LocalDate date, Bundle extras)
    {
        Bundle args = new Bundle();
        args.putSerializable("date", date);
        args.putBundle("extras", extras);

        UncertifyLogDialog dialog = new UncertifyLogDialog();
        dialog.setArguments(args);
        return dialog;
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
        date = (LocalDate) getArguments().getSerializable("date");
        Bundle extras = getArguments().getBundle("extras");

        // Null extras, as the one-argument factory passes, are treated as an empty bundle so the
        // message lookup below works.
        if (extras == null) extras = new Bundle();

        String message = extras.getString("message");

        // A missing message and an empty one both fall back to the default.
        if (TextUtils.isEmpty(message)) message = getResources().getString(R.string.uncertify_log_message_default);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.uncertify_daily_log))
                .setMessage(message)
                .setPositiveButton(getString(R.string.uncertify_now), new UncertifyListener())
                .setNegativeButton(getString(R.string.cancel), new CancelListener());

        return builder.create();
    }

    /**
     * Does nothing; the dialog still closes on Cancel.
     */
    private class CancelListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialogInterface, int i)
        {
        }
    }

    private class UncertifyListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialogInterface, int i)
        {
            IDriverDaily daily = getHosAlgorithm().getDailyLog(date);

            // Certify as NOT, clear stats
            daily.setCertified(false);
            // Each total is set to null rather than to a zero Duration.
            daily.setOffDutyTime((Duration) null);
            daily.setSleeperTime((Duration) null);
            daily.setDriveTime((Duration) null);
            daily.setDutyTime((Duration) null);
            daily.setRestBreakTime((Duration) null);

            // The success notice is shown only after the save call returns.
            dailyLogSaver.saveDaily(getUserSession(), daily);

            String message = getString(R.string.uncertify_log_success_message);
            // Shown through the activity's fragment manager with an OK button and no tag.
            ActionDialog
                    .newInstance(message, null, getString(R.string.ok), null)
                    .show(getActivity().getFragmentManager(), null);
        }
    }
}
