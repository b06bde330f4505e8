/*
 * Confirms going off duty. OK tells the host activity if it implements OffDutyListener, and Cancel
 * shows a toast. Any button is then forwarded to the target fragment if one is set, and the dialog
 * is cancelled.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.solnonia.vtlib.R;

public class GoOffDutyDialog extends DialogFragment implements DialogInterface.OnClickListener
{

    /**
     * Host activities implement this to act on the confirmation; the dialog passes itself.
     */
    public interface OffDutyListener
    {
        void onOffDutyConfirmed(DialogFragment dialog);
    }

    public static GoOffDutyDialog newInstance()
    {
        GoOffDutyDialog dialog = new GoOffDutyDialog();
        Bundle args = new Bundle();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle icicle)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.go_off_duty))
                .setMessage(getString(R.string.confirm_go_off_duty))
                .setPositiveButton(R.string.certify_now, this)
                .setNegativeButton(getString(R.string.cancel), this);

        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        switch (i)
        {
            case DialogInterface.BUTTON_POSITIVE:
                if (getActivity() instanceof OffDutyListener) ((OffDutyListener) getActivity()).onOffDutyConfirmed(this);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                Toast.makeText(getActivity(), getString(R.string.user_canceled), Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }

        if (getTargetFragment() != null)
        {
            Intent intent = new Intent();
            // The raw button constant is passed as the result code, so the target must compare it
            // against DialogInterface button values.
            getTargetFragment().onActivityResult(getTargetRequestCode(), i, intent);
        }

        // cancel rather than dismiss, so any cancel listener on the dialog also runs before it
        // closes.
        dialogInterface.cancel();
    }
}
