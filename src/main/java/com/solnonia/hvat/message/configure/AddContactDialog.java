/*
 * Dialog for adding a new contact or editing an existing one. newInstance packs the contact's
 * phone, email and id into the arguments, and onCreate reads them back and picks the edit mode.
 * onCreateDialog builds an AlertDialog, prefills the fields when editing, and takes over the OK
 * button once the dialog is shown. OK validates the input and then inserts or updates the row
 * through the database's messageDao. It then reports RESULT_OK to the target fragment under its
 * target request code and dismisses. Callers must set a target fragment before showing, because
 * success calls it without a null check.
 */
package com.solnonia.hvat.message.configure;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.solnonia.hvat.dao.HvatDatabase;
import com.solnonia.hvat.message.Message2;
import com.solnonia.vtlib.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("HardCodedStringLiteral")
public class AddContactDialog extends DialogFragment {

    /**
     * Used with find(), so one digit anywhere in the input is enough to match.
     */
    public static final Pattern digitPattern = Pattern.compile("\\d");
    /**
     * Stays 0 when no contact was passed, because Bundle.getLong returns 0 for a missing key, and
     * 0 selects create mode.
     */
    private long contactId;
    private EditMode mode;
    private String contactPhone;
    private String contactEmail;
    private TextView errorView;

    private enum EditMode {
        CREATE,
        EDIT
    }

    /**
     * A null contact gives an empty Bundle, which puts the dialog into create mode.
     */
    public static AddContactDialog newInstance(Message2 contact) {

        Bundle args = new Bundle();
        if (contact != null) {
            args.putString("contact_phone", contact.getPhoneNumber());
            args.putString("contact_email", contact.getEmail());
            args.putLong("contact_id", contact.getId());
        }

        AddContactDialog fragment = new AddContactDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        contactEmail = args.getString("contact_email");
        contactPhone = args.getString("contact_phone");
        contactId = args.getLong("contact_id");
        // For example, a missing id reads as 0 and gives CREATE, while id 7 gives EDIT. Any id of
        // zero or less is treated as new.
        mode = contactId > 0 ? EditMode.EDIT : EditMode.CREATE;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Window window = getDialog().getWindow();
        if (window != null) {
            // Keeps the keyboard hidden when the dialog opens, and resizes the window when the
            // keyboard appears so the fields stay visible.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because AlertDialog.Builder.setView attaches the content itself.
        View content = inflater.inflate(R.layout.message_add_or_edit_contact, null);
        errorView = (TextView) content.findViewById(R.id.error_message);
        final EditText emailEdit = (EditText) content.findViewById(R.id.enter_email_address);
        final EditText smsEdit = (EditText) content.findViewById(R.id.enter_sms_number);
        int titleRes = R.string.message_add_new_contact_dialog_title;

        if (mode == EditMode.EDIT) {
            titleRes = R.string.message_edit_existing_contact_dialog_title;
            emailEdit.setText(contactEmail);
            smsEdit.setText(contactPhone);
        }

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(titleRes)
                .setView(content)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        // The positive button's listener is replaced so that the dialog stays open on validation errors
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                ((android.app.AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String email = emailEdit.getText().toString();
                                String smsNumber = smsEdit.getText().toString();

                                // Validation errors are joined one per line into errorView, and
                                // the dialog remains open so the user can correct them.
                                Collection<String> errors = validate(email, smsNumber);
                                if (errors.isEmpty()) {
                                    saveContact(email, smsNumber);
                                    // Tells the target that the contact changed. ConfigureFragment
                                    // uses request code 3 to reload its list.
                                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                                    dialog.dismiss();
                                } else {
                                    errorView.setText(TextUtils.join("\n", errors));
                                    errorView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                );
            }
        });

        return dialog;
    }

    /**
     * Only the phone number is checked; the email is accepted as typed. An empty number adds the
     * "required" error. A non-empty number with no digit, such as "call-me", adds the format
     * error. "x1" passes.
     */
    private Collection<String> validate(String email, String smsNumber) {
        boolean smsNumberEmpty = true;
        Collection<String> errors = new ArrayList<>();

        if (!TextUtils.isEmpty(smsNumber)) {
            smsNumberEmpty = false;
            Matcher matcher = digitPattern.matcher(smsNumber);
            if (!matcher.find()) {
                // The rejected number is substituted into the localized format message.
                errors.add(String.format(getString(R.string.invalid_phone_number_format), smsNumber));
            }
        }

        if (smsNumberEmpty) {
            errors.add(getString(R.string.error_required_sms_number));
        }
        return errors;
    }

    private void saveContact(String email, String smsNumber) {
        // In create mode the id is 0, and the choice below routes the contact to insert rather
        // than update.
        Message2 contact = new Message2(contactId, smsNumber, email);
        if (mode == EditMode.EDIT) {
            updateContact(contact);
        } else {
            insertContact(contact);
        }
    }

    private void updateContact(Message2 contact) {
        HvatDatabase contactDb = HvatDatabase.getInstance(getActivity());
        contactDb.messageDao.update(contact);
    }

    private void insertContact(Message2 contact) {
        HvatDatabase contactDb = HvatDatabase.getInstance(getActivity());
        contactDb.messageDao.insert(contact);
    }
}
