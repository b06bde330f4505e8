/*
 * Guards app start. onCreate checks the device account data, applies the session policy and theme,
 * and redirects to the EULA screen if the EULA has not been accepted. onResume then either
 * launches the splash screen for the foreground session or asks AccountManager to add an account.
 * After an account is added, it either launches the splash screen directly or first shows a sync
 * progress dialog. The dialog's complete, dismiss and cancel callbacks lead to the splash screen
 * or to another add-account attempt, and the connectivity dialog callbacks do the same.
 */
package com.solnonia.vtlib.authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.solnonia.hvat.main_activity.SplashActivity;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.activities.EulaActivity;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.dialogs.ConnectivityDialog;
import com.solnonia.vtlib.di.AppComponent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.sync.SyncProgressDialog;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.sync2.SyncObjectType;
import com.solnonia.vtlib.util.AppUtil;
import com.solnonia.vtlib.util.DeviceSessionHelper;

import java.util.ArrayList;

/**
 * This Activity fronts the app and launches the SplashActivity.
 */
@SuppressWarnings("deprecation")
public class StartMainActivity extends Activity implements ConnectivityDialog.ConnectivityListener, SyncProgressDialog.SyncDialogCallbacks {

    private String logTag = getClass().getSimpleName();
    private AccountManager accountManager;
    private AppPreferences appPrefs;
    private AccountHelper accountHelper;
    private DeviceSessionHelper appSettings;
    /**
     * Set from the launching intent's is_add_account extra. It forces the add-account path in
     * onResume and is forwarded to the splash screen.
     */
    private boolean isAddAccount = false;
    private SessionManager sessionManager;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        final AppComponent appComponent = VtApplication.companion.getAppComponent();

        appSettings = appComponent.getDeviceSessionHelper();
        accountHelper = appComponent.getAuthenticationManager();
        accountManager = appComponent.getAccountManager();
        appPrefs = appComponent.getPreferencesStore();

        // Exit process if the device account information is incomplete
        if (!isAccountInfoComplete()) {
            // Finishing and then killing this process ends the app before any session or EULA
            // handling runs.
            finish();
            Process.killProcess(Process.myPid());
        }

        sessionManager = VtApplication.sessionManagerProvider.getSessionManager(this);

        Bundle currentExtra = getIntent().getExtras();
        if (currentExtra != null) {
            isAddAccount = currentExtra.getBoolean("is_add_account", false);
        }

        final IUserSession userSession = sessionManager.getForegroundSession();
        AppUtil.instance.applyActivityPolicy(this, userSession);

        // The font style is layered over the chosen theme with force true, so its values override
        // those the theme already set.
        setTheme(appPrefs.getThemeResId());
        getTheme().applyStyle(appPrefs.getFontStyle(), true);

        // (Persist) EULA implied acceptance based on setting
        if (!appSettings.shouldShowEula()) {
            appPrefs.setEulaAccepted(true);
        }

        if (!appPrefs.isEulaAccepted()) {
            // If EULA was not yet accepted, show the EULA first
            final Intent intent = new Intent(this, EulaActivity.class);
            startActivity(intent);
            // Calling finish() inside onCreate makes the system skip onStart and onResume, so the
            // account flow in onResume does not run behind the EULA screen.
            finish();
        }
    }

    /**
     * Returns false only when isKnoxEnabled is true, one of three ID properties (tried in order)
     * is non-empty, and getUidPrefix is empty; every other combination returns true.
     */
    private boolean isAccountInfoComplete() {
        boolean ret = true;
        if (appSettings.isKnoxEnabled()) {
            String IDKey = appSettings.getSystemProperty(DeviceSessionHelper.companion.getKnoxSharedDeviceVersionKey());
            if (TextUtils.isEmpty(IDKey)) {
                IDKey = appSettings.getSystemProperty(DeviceSessionHelper.companion.getKnoxSsoVersionKey());
            }
            if (TextUtils.isEmpty(IDKey)) {
                IDKey = appSettings.getSystemProperty(DeviceSessionHelper.companion.getKnoxBbcIdKey());
            }
            if (!TextUtils.isEmpty(IDKey)) {
                if (TextUtils.isEmpty(appSettings.getUidPrefix())) ret = false;
            }
        }
        return ret;
    }

    private void launchSplash(boolean passAccountExtras, String accountName) {
        final Intent intent = new Intent(this, SplashActivity.class);
        // If known, pass account name to the Splash screen indicating last known user account
        if (passAccountExtras) {
            // Launch type 0 carries the account name and add-account flag; type 3 carries nothing
            // else, so accountName is ignored on that path.
            intent.putExtra("launch_type", 0);
            intent.putExtra("account_name", accountName);
            intent.putExtra("is_add_account", isAddAccount);
        } else {
            intent.putExtra("launch_type", 3);
        }
        startActivity(intent);
        // Finishing removes this screen, so Back from the splash screen does not return here.
        finish(); // finish calling activity
    }

    @Override
    protected void onResume() {
        super.onResume();

        final IUserSession currentUserSession = sessionManager.getForegroundSession();

        // While the sync dialog is attached, onResume does nothing, so returning to this screen
        // mid-sync neither starts a second add-account flow nor leaves early.
        if (isSyncDialogShowing()) return;

        // Adds an account when there is no foreground session, the caller asked for one, or no
        // session is logged in; otherwise the session id passed below is dropped because
        // passAccountExtras is false.
        final boolean shouldAddNewAccount = currentUserSession == null || isAddAccount || sessionManager.getLoggedInSessions().isEmpty();
        if (shouldAddNewAccount) {
            addNewAccount();
        } else {
            launchSplash(false, currentUserSession.getSessionId());
        }
    }

    private boolean isSyncDialogShowing() {
        return (getFragmentManager().findFragmentByTag("com.solnonia.vtlib.sync.SyncDialog") != null);
    }

    private void addNewAccount() {
        final String accountType = getResources().getString(R.string.account_type);
        final String authTokenType = AccountHelper.keys.getAuthTokenType();
        // AccountManager runs the authenticator's add-account screen from this activity and
        // delivers the result to the lambda; a null handler means the lambda runs on the main
        // thread.
        accountManager.addAccount(accountType, authTokenType, null, null, StartMainActivity.this, (AccountManagerFuture<Bundle> future) -> {
            try {
                final Bundle resultBundle = future.getResult();
                Log.d(logTag, "AddNewAccount Bundle is " + resultBundle);
                String accountName = resultBundle.getString(AccountManager.KEY_ACCOUNT_NAME);
                // A true LOGIN_WITHOUT_SYNC entry skips the sync dialog; a missing entry defaults
                // to false and so leads to a sync.
                boolean loginWithoutSync = resultBundle.getBoolean("LOGIN_WITHOUT_SYNC", false);
                final Account account = accountHelper.findAccountByName(accountName);

                // If no account matches the returned name, nothing happens and this screen stays
                // open.
                if (account != null) {
                    // Account was added, so continue with or without a sync
                    if (loginWithoutSync) {
                        launchForAccount(account.name);
                    } else {
                        startSync(account);
                    }

                }
            } catch (final OperationCanceledException e) {
                // User pressed back button while on the registration screen, finish activity
                finish();
            } catch (final Exception e) {
                // Any other failure from getResult, such as an authenticator or I/O error, shows
                // its message as a toast and leaves this screen open.
                Log.e(logTag, "authenticateOrAddNewAccount: ", e);
                showToast(e.getMessage());
            }
        }, null);
    }

    private void startSync(Account account) {
        // A user-data flag of exactly "true" is set to "false" and sync is enabled for the
        // account; later calls see "false" and skip this step.
        if (hasUserDataFlag(account)) {
            accountManager.setUserData(account, AccountHelper.keys.getUserDataFlagKey(), "false");
            accountHelper.enableSync(account);
        }
        SyncProgressDialog syncDialog = SyncProgressDialog.newInstance(account, RequestType.INCREMENTAL_SYNC, SyncObjectType.USER_PREFERENCE, false, true, true);
        // commitAllowingStateLoss lets the dialog be added even if the callback arrives after
        // state was saved, and executePendingTransactions attaches it at once so
        // isSyncDialogShowing finds it on the next onResume.
        getFragmentManager().beginTransaction().add(syncDialog, "com.solnonia.vtlib.sync.SyncDialog").commitAllowingStateLoss();
        getFragmentManager().executePendingTransactions();
    }

    private boolean hasUserDataFlag(Account account) {
        // Comparing from the literal side makes a missing (null) value count as false.
        return "true".equals(accountManager.getUserData(account, AccountHelper.keys.getUserDataFlagKey()));
    }

    private void showToast(final String msg) {
        // Null or empty messages show nothing; runOnUiThread keeps the toast on the main thread
        // whichever thread calls this.
        if (!TextUtils.isEmpty(msg)) {
            runOnUiThread(() -> Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show());
        }
    }

    @Override
    public void onSyncCompleted(ArrayList<Account> accounts) {
        // Only the first account in the list is used, so get(0) needs the list to hold at least
        // one account.
        launchForAccount(accounts.get(0).name);
    }

    @Override
    public void onSyncDismissed(ArrayList<Account> disconnectedAccounts) {
        launchForAccount(disconnectedAccounts.get(0).name);
    }

    @Override
    public void onSyncCancelled(ArrayList<Account> outOfSequenceAccounts) {
        // A cancelled sync restarts the add-account flow instead of launching the splash screen.
        addNewAccount();
    }

    private void launchForAccount(String accountName) {
        launchSplash(true, accountName);
    }

    /**
     * Retry, confirm and cancel on the connectivity dialog all restart the add-account flow; only
     * continuing without network launches the splash screen, for the given account name.
     */
    @Override
    public void onRetry(DialogFragment dialog) {
        addNewAccount();
    }

    @Override
    public void onConfirmed(DialogFragment dialog) {
        addNewAccount();
    }

    @Override
    public void onContinueWithoutNetwork(DialogFragment dialog, String accountName) {
        launchForAccount(accountName);
    }

    @Override
    public void onCancelled(DialogFragment dialog) {
        addNewAccount();
    }
}
