/*
 * Shows the signed-in user name from the foreground session and a change-password button that
 * opens ChangePasswordDialog. The button is hidden whenever AppFlags.isEnabled() returns true. The
 * application context captured in onAttach is kept so that onDestroy can hand this fragment to the
 * application's reference watcher.
 */
package com.solnonia.vtlib.preferences;

import com.solnonia.vtlib.R;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solnonia.vtlib.dialogs.ChangePasswordDialog;
import com.solnonia.vtlib.app.AppFlags;
import com.solnonia.vtlib.app.VtApplication;

public class UserPreferenceFragment extends Fragment {

    private Context appContext;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application context is kept instead of the activity, so onDestroy can still reach
        // the watcher without holding the activity.
        appContext = activity.getApplicationContext();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Registers the fragment right after destruction so the watcher can report it if it is
        // never garbage-collected.
        VtApplication.Companion.getRefWatcher(appContext).watch(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_settings_preference, container, false);

        TextView userEmailTV = (TextView) v.findViewById(R.id.user_email);
        Button changePasswordBtn = (Button) v.findViewById(R.id.changePasswordBtn);

        // The name is read once, when the view is built, so a session change afterwards shows up
        // only after the view is created again.
        String username = VtApplication.Companion.getSessionManager(getActivity()).getForegroundSession().getUserName();
        userEmailTV.setText(username);

        changePasswordBtn.setVisibility(AppFlags.isEnabled() ? View.GONE : View.VISIBLE);
        changePasswordBtn.setOnClickListener((View view1) -> showChangePasswordDialog());

        return v;
    }

    /**
     * Needs an attached activity, because the dialog is shown through the activity's fragment
     * manager under the tag "ChangePasswordDialog".
     */
    public void showChangePasswordDialog() {
        ChangePasswordDialog dialog = ChangePasswordDialog.newInstance();
        dialog.show(getActivity().getFragmentManager(), "ChangePasswordDialog");
    }
}
