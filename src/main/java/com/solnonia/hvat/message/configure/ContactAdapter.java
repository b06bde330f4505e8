/*
 * Shows each contact as a numbered row with its phone, email and edit and delete buttons. The
 * buttons open dialogs aimed at the owning ConfigureFragment: edit uses code 3 and delete uses
 * code 5. The fragment's onActivityResult does the saving, deleting and reloading. Each row's
 * ViewHolder is stored as the row's tag and carries the row's current position, so the listeners
 * can find which contact was tapped.
 */
package com.solnonia.hvat.message.configure;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solnonia.hvat.message.Message2;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.ConfirmDialog;

import java.util.Locale;

public class ContactAdapter extends ArrayAdapter<Message2> {

    private ConfigureFragment fragment;

    public ContactAdapter(Activity activity, int resId, ConfigureFragment fragment) {
        // The layout id goes to the base class, but getView inflates its own layout and never uses
        // it.
        super(activity, resId);
        this.fragment = fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.message_configure_adapter_listview, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.phoneView = (TextView) convertView.findViewById(R.id.phone_contact);
            viewHolder.emailView = (TextView) convertView.findViewById(R.id.email_contact);
            viewHolder.rowNumberView = (TextView) convertView.findViewById(R.id.row_number);
            viewHolder.editButton = (ImageButton) convertView.findViewById(R.id.edit_contact);
            viewHolder.deleteButton = (ImageButton) convertView.findViewById(R.id.delete_contact);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Message2 contact = getItem(position);

        // Rewritten on every bind because a recycled row can now stand for a different position.
        viewHolder.position = position;
        viewHolder.phoneView.setText(contact.getPhoneNumber());
        viewHolder.emailView.setText(contact.getEmail());
        // Row numbers are 1-based, so position 0 shows "1.". Locale.US keeps the digits ASCII in
        // every locale.
        viewHolder.rowNumberView.setText(String.format(Locale.US, "%d.", position + 1));
        // All rows share one listener of each kind, which looks up the row from the tapped view.
        viewHolder.editButton.setOnClickListener(editClickListener);
        viewHolder.deleteButton.setOnClickListener(deleteClickListener);

        return convertView;
    }

    View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Relies on the button's direct parent being the row root that holds the ViewHolder
            // tag; nesting the button deeper in the layout would break this lookup.
            ViewHolder viewHolder = (ViewHolder) ((View) v.getParent()).getTag();
            int position = viewHolder.position;
            Message2 contact = getItem(position);
            AddContactDialog contactDialog = AddContactDialog.newInstance(contact);
            contactDialog.setTargetFragment(fragment, 3);
            contactDialog.show(fragment.getFragmentManager(), "EditExistingContact");
        }
    };

    View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewHolder viewHolder = (ViewHolder) ((View) v.getParent()).getTag();
            int position = viewHolder.position;
            Message2 contact = getItem(position);

            Bundle args = new Bundle();
            // The id travels in the dialog's arguments so that request code 5 in ConfigureFragment
            // knows which row to delete.
            args.putLong("messageContactId", contact.getId());

            ConfirmDialog dialog = ConfirmDialog.newInstance(
                    getContext().getString(R.string.confirm_delete),
                    String.format(getContext().getString(R.string.confirm_delete_number_message), contact.getPhoneNumber()),
                    args
            );

            dialog.setTargetFragment(fragment, 5);
            dialog.show(fragment.getFragmentManager(), null);
        }
    };

    /**
     * One per inflated row, holding its child views and the position it currently shows.
     */
    private class ViewHolder {
        private TextView phoneView;
        private TextView emailView;
        private TextView rowNumberView;
        private ImageButton editButton;
        private ImageButton deleteButton;
        private int position;
    }
}
