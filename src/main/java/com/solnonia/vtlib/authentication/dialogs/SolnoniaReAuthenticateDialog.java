/*
 * Shows a single re-authentication screen that cannot be left by back press or outside touch. Its
 * button runs the whole sign-out and restart sequence in onClick.
 */
package com.solnonia.vtlib.authentication.dialogs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.authentication.StartMainActivity;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.provider.adapters.UserPreferenceDao;
import com.solnonia.vtlib.util.VtActivity;

/**
 * Forces the user to log in again: removes the account of the current session, clears the
 * "server password changed" preference and sends the user back to the StartMainActivity.
 */
public class SolnoniaReAuthenticateDialog extends VtActivity implements View.OnClickListener {

    private AccountHelper accountHelper;
    private AccountManager accountManager;
    private UserPreferenceDao preferenceStore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reauthenticate);
        // Together with the no-op back press, this leaves the re-authenticate button as the only
        // way out.
        setFinishOnTouchOutside(false);
        preferenceStore = getAppComponent().getPreferenceStore();
        accountHelper = getAppComponent().getAccountHelper();
        accountManager = accountHelper.getAccountManager();
        Button reAuthenticateBtn = (Button) findViewById(R.id.reauthenticate_btn);
        reAuthenticateBtn.setOnClickListener(this);
    }

    /**
     * Back press is disabled.
     */
    @Override
    public void onBackPressed() { /* No-Op */ }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.reauthenticate_btn) {

            // Accounts are matched by name against the current session's account, and every match
            // is removed.
            String sessionName = getUserSession().getAccount().name;

            Account[] accounts = accountHelper.getAccounts();
            for (Account account : accounts) {
                if (sessionName.equals(account.name)) {
                    // Removal is requested with no callback, so the code does not wait for it to
                    // finish before moving on.
                    accountManager.removeAccount(account, null, null);
                }
            }

            // Resets the server-password-changed flag to false under the id returned by
            // getPreferenceLong.
            preferenceStore.setBoolPref(getPreferenceLong(), getString(R.string.preference_server_password_changed_key), false);

            // Send to StartMainActivity
            Intent i = new Intent(getBaseContext(), StartMainActivity.class);
            // CLEAR_TOP clears any activities above an existing StartMainActivity in the task.
            // finish then closes this screen so it is not left behind.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            SolnoniaReAuthenticateDialog.this.finish();
        }
    }
}
