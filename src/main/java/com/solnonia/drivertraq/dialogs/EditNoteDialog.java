/*
 * Lets the driver edit the note on one duty-status history entry, found by the id passed in the
 * arguments. onCreateDialog looks the entry up through the HOS algorithm, prefills its note and
 * titles the dialog with the entry's localized event type. OK calls saveNote, which checks the
 * length and replaces the history entry with a copy that carries the new note.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.solnonia.model.IDriverHos;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.ErrorDialog;
import com.solnonia.vtlib.event.DriverHistoryManager;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.util.DeviceSessionHelper;

public class EditNoteDialog extends SessionDialogFragment implements DialogInterface.OnClickListener
{
    /**
     * Argument key for the history entry id, set by newInstance and read in onCreateDialog.
     */
    public static final String HISTORY_ID = "historyId";

    private EditText noteEdit;
    private IDriverHos driverHos;

    public static EditNoteDialog newInstance(long historyId)
    {
        Bundle args = new Bundle();
        args.putLong(HISTORY_ID, historyId);

        EditNoteDialog dialog = new EditNoteDialog();
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle icicle)
    {
        View form = getActivity().getLayoutInflater().inflate(R.layout.dialog_annotation, null);

        long entryId = getArguments().getLong(HISTORY_ID);
        // Kept in a field so saveNote can compare against the original note and copy the entry.
        driverHos = getHosAlgorithm().findHos(entryId);

        noteEdit = (EditText) form.findViewById(R.id.noteET);
        noteEdit.setText(driverHos.getNote());

        String title = getString(R.string.aod_title_format);
        // The event type's label key and its plain label are both passed to get the localized duty
        // status placed into the title format.
        String dutyStatus = DeviceSessionHelper.Companion.getLocalizedLabel(
                getAppContext(), driverHos.getEventType().getLabelKey(), driverHos.getEventType().getLabel());

        // Only OK is routed to onClick; Cancel has a null listener and just closes the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(String.format(title, dutyStatus))
                .setView(form).setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        switch (i)
        {
            case DialogInterface.BUTTON_POSITIVE:
                saveNote();
                break;
        }
    }

    private void saveNote()
    {
        // Trimmed, so spaces alone count as an empty note.
        String annotation = noteEdit.getText().toString().trim();
        int annotationLength = annotation.length();

        // Notes of 1 to 3 characters are rejected with an error dialog, and nothing is saved. For
        // example "abc" fails, while an empty note is allowed and can clear the existing note.
        if (annotationLength > 0 && annotationLength < 4)
        {
            ErrorDialog
                    .newInstance(getString(R.string.scd_note_char_limit_error))
                    .show(getFragmentManager(), "ErrorDialog");
        }
        else if (!annotation.equals(driverHos.getNote()))
        {
            // Saves only when the text differs from the current note, so an unchanged OK writes
            // nothing; the entry is rebuilt from the original with only the note replaced.
            DriverHistory.Builder drvHosBuilder = new DriverHistory.Builder(driverHos)
                    .withNote(annotation);

            // A new history manager for the current session swaps in the rebuilt entry.
            DriverHistoryManager historyManager = new DriverHistoryManager(getUserSession());
            historyManager.replaceHistory(drvHosBuilder.build());

            Toast toast = Toast.makeText(
                    getActivity(),
                    getString(R.string.alert_modified_event_note),
                    Toast.LENGTH_SHORT);
            toast.show();
        }
    }
}
