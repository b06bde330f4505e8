/*
 * Screen for setting the message's name and content and its list of contacts. The two text fields
 * write to MessageHelper on every change. Contacts are loaded from the database's messageDao into
 * a ContactAdapter. Dialogs opened here and from the adapter report back through onActivityResult
 * by request code: 1 for the incomplete-configuration confirm, 2 for the send-test confirm, 3 for
 * an added or edited contact, and 5 for a delete confirm. Request code 4 is used for the SMS
 * permission request. The host activity calls checkConfiguration on Back and Up.
 */
package com.solnonia.hvat.message.configure;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.solnonia.hvat.dao.HvatDatabase;
import com.solnonia.hvat.main_activity_drawer.MainActivityDrawer;
import com.solnonia.hvat.message.main.MessageHelper;
import com.solnonia.hvat.message.Message2;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.permission.Permission;
import com.solnonia.vtlib.permission.PermissionCallback;
import com.solnonia.vtlib.permission.PermissionManager;
import com.solnonia.vtlib.util.BaseFragment;

import java.util.Collection;
import java.util.List;

@SuppressWarnings("HardCodedStringLiteral")
public class ConfigureFragment extends BaseFragment implements TextWatcher {

    private ContactAdapter adapter;
    private HvatDatabase contactStore;
    private EditText messageEdit;
    private EditText nameEdit;

    /**
     * Opens the dialog in create mode; request code 3 makes onActivityResult reload the list once
     * the dialog saves.
     */
    View.OnClickListener addContactListener = (v) -> {
        AddContactDialog addContactDialog = AddContactDialog.newInstance(null);
        addContactDialog.setTargetFragment(ConfigureFragment.this, 3);
        addContactDialog.show(getFragmentManager(), null);
    };

    @SuppressWarnings("WeakerAccess")
    static ConfigureFragment newInstance() {
        Bundle args = new Bundle();
        ConfigureFragment fragment = new ConfigureFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contactStore = HvatDatabase.getInstance(getActivity());
        // Created in onCreate, not onCreateView, so the same adapter is reused when the view is
        // rebuilt.
        adapter = new ContactAdapter(getActivity(), R.layout.message_configure_adapter_listview, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.message_configure_fragment, container, false);

        String messageName = MessageHelper.getMessageName(getActivity());
        String messageContent = MessageHelper.getMessageContent(getActivity());

        nameEdit = (EditText) rootView.findViewById(R.id.enter_name_et);
        nameEdit.setText(messageName);
        // The watcher is attached after setText, so prefilling the field does not write the stored
        // values back.
        nameEdit.addTextChangedListener(this);

        messageEdit = (EditText) rootView.findViewById(R.id.enter_message_et);
        messageEdit.setText(messageContent);
        messageEdit.addTextChangedListener(this);

        ListView contactList = (ListView) rootView.findViewById(R.id.listView);

        rootView.findViewById(R.id.add_new_button).setOnClickListener(addContactListener);

        rootView.findViewById(R.id.test_button).setOnClickListener((View v) -> {
                    ConfirmDialog sendTest = ConfirmDialog.newInstance(
                            getString(R.string.send_test_message),
                            getString(R.string.send_test_message_message),
                            null
                    );
                    sendTest.setTargetFragment(ConfigureFragment.this, 2);
                    sendTest.show(getFragmentManager(), null);
                }
        );

        contactList.setAdapter(adapter);
        // Fills the list only after the adapter is attached, so the ListView shows the current
        // database rows.
        refreshContacts();

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 1:
                // RESULT_OK means the user chose to leave despite the warnings. Auto-drive users
                // go on to MainActivityDrawer, and everyone else just closes this activity.
                if (resultCode == Activity.RESULT_OK) {
                    if (getUserPreferences().isAutoDrive()) {
                        Intent newDrawerActivity = new Intent(getActivity(), MainActivityDrawer.class);
                        startActivity(newDrawerActivity);
                    } else {
                        getActivity().finish();
                    }
                }
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    // Without SMS permission, it asks for it under request code 4 and sends only
                    // if granted; denial does nothing.
                    if (PermissionManager.hasPermission(getActivity(), Permission.SMS)) {
                        sendTestMessage();
                    } else {
                        PermissionManager permissions = new PermissionManager(getActivity());

                        permissions.requestPermissions(new Permission[]{Permission.SMS}, 4, new PermissionCallback() {
                            @Override
                            public void onPermissionsGranted(int requestCode, List<Permission> acceptedPermissions) {
                                sendTestMessage();
                            }

                            @Override
                            public void onPermissionsDenied(int requestCode, List<Permission> deniedPermissions) {

                            }
                        });
                    }
                }
                break;
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    refreshContacts();
                }
                break;
            case 5:
                if (resultCode == Activity.RESULT_OK) {
                    // Reads the id under the same key ContactAdapter puts in the delete dialog's
                    // arguments, falling back to -1 when absent.
                    long messageContactId = intent.getLongExtra("messageContactId", -1);
                    contactStore.messageDao.delete(messageContactId);
                    refreshContacts();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    private void sendTestMessage() {
        String testMessage = getString(R.string.sample_value_message_content);
        MessageHelper.sendMessage(getActivity(), testMessage);
        Toast.makeText(getActivity(), getString(R.string.sending_test_message), Toast.LENGTH_SHORT).show();
    }

    private void refreshContacts() {
        // Clears and reloads every row from the database, so the list always mirrors the stored
        // contacts.
        adapter.clear();
        for (Message2 contact : contactStore.messageDao.getAll()) {
            adapter.add(contact);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Both fields are saved on any keystroke because this single watcher is shared by both
        // EditTexts.
        MessageHelper.setMessageContent(getActivity(), messageEdit.getText().toString());
        MessageHelper.setMessageName(getActivity(), nameEdit.getText().toString());
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    /**
     * With no warnings, it navigates to the declared parent activity, and does nothing if there is
     * none. Otherwise it lists the warnings one per line in a confirm dialog, whose answer returns
     * under code 1.
     */
    public void checkConfiguration() {
        Collection<String> warnings = MessageHelper.getConfigurationWarnings(getActivity());
        if (warnings.isEmpty()) {
            Intent nextActivity = NavUtils.getParentActivityIntent(getActivity());
            if (nextActivity != null) {
                NavUtils.navigateUpTo(getActivity(), nextActivity);
            }
        } else {
            String warningsString = TextUtils.join("\n", warnings);
            ConfirmDialog confirmDialog = ConfirmDialog.newInstance(
                    getString(R.string.configuration_incomplete),
                    String.format(getString(R.string.configuration_incomplete_message), warningsString),
                    null
            );
            confirmDialog.setTargetFragment(this, 1);
            confirmDialog.show(getFragmentManager(), "");
        }
    }
}
