/*
 * Activity that logs a driver in from its launching intent's extras. It first obtains storage and
 * location permissions and may show an EULA. It then either creates the account directly with a
 * background LoginTask or hands the user to the authenticator activity for credentials. Once an
 * account exists, it runs an incremental user-preference sync in a dialog; every sync callback
 * sets the account up off the main thread and registers a session. Each outcome becomes a
 * LoginResult whose intent is broadcast and returned as the activity result, or a failure dialog
 * is shown. The isAuthenticating flag is saved across recreation so the flow is not restarted.
 */
package com.solnonia.hos_integration.dialogs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.solnonia.format.TimeUtils;
import com.solnonia.hos_integration.main.HosEulaActivity;
import com.solnonia.hos_integration.util.AsyncTaskManager;
import com.solnonia.hos_integration.util.VtAsyncTask;
import com.solnonia.model.IDriverDaily;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.AuthenticatorActivity;
import com.solnonia.vtlib.authentication.account.AccountCreator;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.dialogs.ProgressDialogFragment;
import com.solnonia.vtlib.exception.AccountCreationErrorException;
import com.solnonia.vtlib.exception.AuthenticationException;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.impl.UserPreferenceUtil;
import com.solnonia.vtlib.permission.Permission;
import com.solnonia.vtlib.permission.PermissionCallback;
import com.solnonia.vtlib.permission.PermissionManager;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.preferences.DbPreferenceStore;
import com.solnonia.vtlib.provider.adapters.AccountTable;
import com.solnonia.vtlib.provider.adapters.UserPreferenceDao;
import com.solnonia.vtlib.sync.SyncProgressDialog;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.sync2.SyncObjectType;
import com.solnonia.vtlib.util.DeviceSessionHelper;
import com.solnonia.vtlib.util.HosAccountProperties;
import com.solnonia.vtlib.util.NetworkHelper;
import com.solnonia.vtlib.util.UserPermissions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class LoginTaskActivityDialog extends AppCompatActivity implements SyncProgressDialog.SyncDialogCallbacks {

	private static final String DEBUG_TAG = LoginTaskActivityDialog.class.getName();
	/**
	 * Request codes keep apart the permission request, the EULA activity and the authenticator
	 * activity when their results come back.
	 */
	private static final int REQUEST_CODE_REQUIRED_PERMISSIONS = 1;
	private static final int REQUEST_CODE_ACCEPT_EULA = 2;
	private static final int REQUEST_CODE_LOGIN = 3;
	/**
	 * Extra key that marks a LoginTask intent as a failure; handleResult checks for its presence
	 * to choose between the error path and the sync path.
	 */
	private static final String KEY_LOGIN_RESULT = "KEY_LOGIN_RESULT";

	private static final String ARGUMENT_KEY_IS_AUTHENTICATING = "isAuthenticating";

	/**
	 * Injected in onCreate through the login component; these fields are package-private so the
	 * static setters in LoginTaskActivityDialog_MembersInjector can assign them.
	 */
	AccountTable loggedInUserDbHelper;
	UserPermissions userUtils;
	UserPreferenceDao userPrefsDbHelper;
	AppPreferences devicePrefs;
	NetworkHelper networkUtils;
	DeviceSessionHelper appUtils;
	HosAccountProperties acctPropUtils;
	AccountCreator accountCreator;
	AccountHelper accountGeneral;

	private AccountManager accountManager;
	private PermissionManager permissionHelper;
	/**
	 * Becomes true once performLogin has dispatched one of its four outcomes, and is restored in
	 * onCreate so a recreated activity does not repeat the login.
	 */
	private boolean isAuthenticating;
	/**
	 * Shared by onCreate, LoginTask and setupAccounts; setupAccounts replaces it with a new
	 * instance showing the setup message.
	 */
	private ProgressDialogFragment progressDialog;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Injection must happen before performLogin, which reads appUtils, devicePrefs and
		// networkUtils straight away.
		VtApplication.Companion.getInstance().getAppComponent().getLoginComponentBuilder().build()
				.inject(this);

		accountManager = AccountManager.get(this);
		permissionHelper = new PermissionManager(this);

		// Check for progress dialog left over from a prior activity lifecycle (e.g. after a rotation).
		progressDialog = (ProgressDialogFragment) getFragmentManager().findFragmentByTag("ProgressDialog");
		if (progressDialog == null) {
			progressDialog = ProgressDialogFragment.newInstance(null,
					getString(R.string.login_authenticate_message),
					false);
		}

		// indicates this activity already has launched the auth activity and is on
		// it's way back
		isAuthenticating = savedInstanceState != null && savedInstanceState.getBoolean(ARGUMENT_KEY_IS_AUTHENTICATING, false);

		// Get permissions required for the app to run
		if (PermissionManager.hasPermission(this, Permission.Storage) &&
				PermissionManager.hasPermission(this, Permission.Location)) {
			// When both permissions are already held, login continues synchronously inside
			// onCreate; otherwise it continues from the permission callback below.
			performLogin();
		} else {
			permissionHelper.requestPermissions(
					new Permission[]{Permission.Storage, Permission.Location},
					REQUEST_CODE_REQUIRED_PERMISSIONS,
					new PermissionCallback() {
						@Override
						public void onPermissionsGranted(int requestCode, List<Permission> granted) {
							performLogin();
						}

						@Override
						public void onPermissionsDenied(int requestCode, List<Permission> denied) {
							// Code 16 falls into the default branch of handleLoginResult, so a
							// failure dialog is shown unless the caller turned it off.
							LoginResult result = new LoginResult(16, "Important permissions was denied", null);
							handleLoginResult(LoginTaskActivityDialog.this, result);
						}
					}
			);
		}
	}

	/**
	 * Log in the driver. Launches the authenticator activity if a username/password wasn't provided.
	 */
	private void performLogin() {
		// On recreation with the flag already set, the whole dispatch is skipped and only the task
		// manager is updated.
		if (!isAuthenticating) {
			// The launching intent must carry extras, because getExtras() is dereferenced directly
			// here and below.
			boolean showEula = getIntent().getExtras().getBoolean("HOS_SHOW_EULA", false);
			// The EULA is treated as accepted unless both shouldShowEula and HOS_SHOW_EULA are
			// true, so it can only appear when both hold and it was not accepted earlier.
			if (!appUtils.shouldShowEula() || !showEula) {
                devicePrefs.setEulaAccepted(true);
			}
			if (!devicePrefs.isEulaAccepted()) {
				// Display EULA if needed
				Intent eulaIntent = new Intent(this, HosEulaActivity.class);
				startActivityForResult(eulaIntent, REQUEST_CODE_ACCEPT_EULA);
				// Returns before isAuthenticating is set; onActivityResult calls performLogin
				// again after acceptance, and the flow then passes this check.
				return;
			}

			// Network is required
			if (!networkUtils.isNetworkConnected()) {
				// Code 13 reaches the default branch of handleLoginResult, which shows the failure
				// dialog.
				LoginResult result = new LoginResult(13, getString(R.string.error_authentication), null);
				handleLoginResult(this, result);
				return;
			}
			// Check if add account is the caller
			boolean isAddAccount = getIntent().getExtras().getBoolean("is_add_account", false);
			if (isAddAccount) {
				//prompt user for credentials
				launchAuthenticator(null, null);
				// Returns before isAuthenticating is set, as the EULA branch does.
				return;
			}

			String userId = getIntent().getExtras().getString("HOS_USER_ID", "").trim();
			String domain = getIntent().getExtras().getString("HOS_DOMAIN", "").trim();
			// Built before validation, so "driver1" and "fleet" give "driver1@fleet", the form
			// that isUserLoggedIn looks up in the account table.
			String identifier = userId + "@" + domain;
			String password = getIntent().getExtras().getString("HOS_PASSWORD", "").trim();

			// username and domain are required
			if (userId.length() == 0 || domain.length() == 0) {
				String message = getResources().getString(R.string.login_user_id_required);
				LoginResult result = new LoginResult(18, message, null);
				handleLoginResult(this, result);
			} else if (isUserLoggedIn(identifier)) {
				String message = getResources().getString(R.string.login_already_logged_in);
				LoginResult result = new LoginResult(17, message, null);
				handleLoginResult(this, result);
			} else if (password.length() == 0) {
				launchAuthenticator(userId, domain);
			} else {
				startLoginTask(identifier, password);
			}
			// Set after every branch, including the two that only report an error.
			isAuthenticating = true;
		}

		// Runs on every call, including when authentication is already under way, so the task
		// manager is given the current activity instance.
		AsyncTaskManager.getInstance().updateActivity(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
			case REQUEST_CODE_ACCEPT_EULA: {
				if (resultCode == RESULT_OK) {
                    devicePrefs.setEulaAccepted(true);
					// isAuthenticating is still false at this point, so the second performLogin
					// call runs the full dispatch.
					performLogin();
				} else {
					// Code 11 makes handleLoginResult broadcast and finish without showing the
					// failure dialog.
					LoginResult result = new LoginResult(11,
							getString(R.string.login_canceled), null);
					handleLoginResult(this, result);
				}
				break;
			}
			case REQUEST_CODE_LOGIN: {
				if (resultCode == RESULT_OK) {
					// On RESULT_OK the authenticator's data intent is read without a null check.
					Bundle bundle = data.getExtras();
					String accountName = bundle.getString(AccountManager.KEY_ACCOUNT_NAME, "");
					Account account = accountGeneral.findAccountByName(accountName);
					if (account != null) {
						// RESULT_OK is set before the sync starts; handleLoginResult later
						// replaces it with the final code and intent.
						setResult(RESULT_OK);
						startSync(this, account);
					}
				} else {
					LoginResult result = new LoginResult(11,
							getString(R.string.login_canceled), null);
					handleLoginResult(this, result);
				}
				break;
			}
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hands the pause to the task manager, which tracks the LoginTask added in startLoginTask.
		AsyncTaskManager.getInstance().stopAll();
	}
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarding is required for the PermissionCallback passed in onCreate to be invoked.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The flag is written before super so that it is part of the saved state.
		outState.putBoolean(ARGUMENT_KEY_IS_AUTHENTICATING, isAuthenticating);
		super.onSaveInstanceState(outState);
	}


	@Override
	public void onSyncCompleted(ArrayList<Account> vtAccounts) {
		// Completion, dismissal and cancellation of the sync all lead to the same account setup.
		setupAccounts(vtAccounts);
	}

	@Override
	public void onSyncDismissed(ArrayList<Account> vtAccounts) {
		setupAccounts(vtAccounts);
	}

	@Override
	public void onSyncCancelled(ArrayList<Account> vtAccounts) {
		setupAccounts(vtAccounts);
	}

	/**
	 * Launch the authenticator activity
	 */
	private void launchAuthenticator(String userId, String domain) {
		// userId and domain are null on the add-account path and prefilled otherwise; the result
		// returns under REQUEST_CODE_LOGIN.
		Bundle extras = new Bundle();
		extras.putString("HOS_USER_ID", userId);
		extras.putString("HOS_DOMAIN", domain);
		extras.putString("ACCOUNT_TYPE",
				getResources().getString(R.string.account_type));
		// The authenticator asks for a token of this type, as the account authenticator's own
		// intent does.
		extras.putString("AUTH_TYPE", AccountHelper.Companion.getAuthTokenType());
		Intent intent = new Intent(this, AuthenticatorActivity.class);
		intent.putExtras(extras);

		startActivityForResult(intent, REQUEST_CODE_LOGIN);

	}

	/**
	 * Shows a new setup dialog in place of the shared one, and runs on the main thread because it
	 * is called from the sync callbacks.
	 */
	private void setupAccounts(ArrayList<Account> vtAccounts) {
		progressDialog = ProgressDialogFragment.newInstance(null,
				getString(R.string.setting_up_accounts), false);
		progressDialog.show(getFragmentManager());

		// Setup runs off the main thread; the dialog is dismissed afterwards on the main thread,
		// even when a failure was reported.
		AsyncTask.execute(() -> {
			finishAccountSetup(vtAccounts);
			runOnUiThread(progressDialog::dismissIfShown);
		});
	}

	/**
	 * Runs on a background thread and uses only the first account, so the list must not be empty.
	 * On the add-account path an account without driver permission ends with code 14.
	 */
	private void finishAccountSetup(ArrayList<Account> vtAccounts) {
		Account account = vtAccounts.get(0);
		long userId = accountGeneral.getUserId(account);
		DbPreferenceStore prefsDb = new DbPreferenceStore(userId, userPrefsDbHelper);
		UserPreferenceUtil userPreferences = new UserPreferenceUtil(getResources(), acctPropUtils, prefsDb, account.name);
		boolean isAddAccount = getIntent().getExtras().getBoolean("is_add_account", false);
		if (isAddAccount && !userUtils.hasDriverPermission(userPreferences)) {
			LoginResult result = new LoginResult(14,
					getString(R.string.error_co_driver_login_message), null);
			runOnUiThread(() -> handleLoginResult(this, result));
		} else {
			try {
				// Only auto-drive accounts that have no token are completed; if that fails, the
				// method returns with code 14 and no session is added.
				addAccountTypeIfNeeded(account, userPreferences);
			} catch (AccountCreationErrorException e) {
				LoginResult result = new LoginResult(14, e.getMessage(), null);
				runOnUiThread(() -> handleLoginResult(this, result));
				return;
			}
			// The session is added before the success result is handled, because handling it reads
			// the HOS algorithm of the foreground session.
			VtApplication.Companion.getAppState(this).addSession(account.name);
			LoginResult result = new LoginResult(Activity.RESULT_OK,
					getString(R.string.login_successfully), null);
			handleLoginResult(this, result);
		}
	}

	/**
	 * Completes account setup only for auto-drive accounts whose token lookup returns null; other
	 * accounts are left as they are.
	 */
	private void addAccountTypeIfNeeded(Account account, IUserPreferenceUtil userPreferences) {
		if (userPreferences.isAutoDrive()) {
			String token = accountGeneral.getAccountToken(account);
			if (token == null) {
				String accountType = getResources().getString(R.string.account_type);
				String authToken = AccountHelper.Companion.getAuthTokenType();
				accountCreator.completeAccountSetup(account, accountType, authToken);
			}
		}
	}

	/**
	 * Reports the login result to the caller, or shows the login failed dialog.
	 */
	private void handleLoginResult(Activity activity, LoginResult result) {

		int resultCode = result.getResultCode();
		String resultDesc = result.getResultDesc();
		Intent intent = result.getResultIntent();

		switch (resultCode) {
			// Success adds the remaining times. Example: a drive span with 5h left and a cycle
			// span with 8h left give availShift 5h; an on-duty span with 3h left then gives
			// availDrive 3h, written by Joda as "PT10800S".
			case RESULT_OK:
				IHosAlgorithm hosAlgo = VtApplication.Companion.getAppState(this).getForegroundSession().getHosAlgorithm();
				DateTime now = DateTime.now();
				IDriverDaily driverDailyAtCurrentTime = hosAlgo.getDailyAt(now);
				Duration availShiftDrive = hosAlgo.getDriveSpan(now, driverDailyAtCurrentTime).left;
				Duration availShiftTotal = hosAlgo.getCycleSpan(now, driverDailyAtCurrentTime).left;
				Duration availShift = TimeUtils.Companion.minDuration(availShiftDrive, availShiftTotal);
				Duration availDrive = hosAlgo.getOnDutySpan(now, driverDailyAtCurrentTime).left;
				availDrive = TimeUtils.Companion.minDuration(availShift, availDrive);
				intent.putExtra("HOS_EXTRA_AVAILABLE_SHIFT", availShift.toString());
				intent.putExtra("HOS_EXTRA_AVAILABLE_DRIVE", availDrive.toString());

				sendBroadcast(intent);
				setResult(resultCode, intent);
				finish();
				break;
			// Cancellation reports like success, but without the duration extras and without a
			// dialog.
			case 11:
				sendBroadcast(intent);
				setResult(resultCode, intent);
				finish();
				break;
			default:
				// Every other code shows the failure dialog by default; when the caller sets
				// HOS_SHOW_LOGIN_FAILED_DIALOG to false, the result is broadcast and returned
				// instead.
				boolean showFailedLoginDialog = getIntent().getExtras().getBoolean("HOS_SHOW_LOGIN_FAILED_DIALOG", true);
				if (showFailedLoginDialog) {
					LoginFailedDialog dialog = LoginFailedDialog.newInstance(resultDesc);
					// commitAllowingStateLoss lets the dialog be added even after the state has
					// been saved, since this can run from asynchronous callbacks;
					// executePendingTransactions then attaches it at once.
					activity.getFragmentManager().beginTransaction()
							.add(dialog, LoginFailedDialog.LOGIN_FAILED_DIALOG_TAG)
							.commitAllowingStateLoss();
					activity.getFragmentManager().executePendingTransactions();
				} else {
					sendBroadcast(intent);
					setResult(resultCode, intent);
					finish();
				}
				break;
		}
	}

	private void startSync(Activity activity, Account account) {

		// A stored "true" flag is reset to "false" and sync is enabled for the account before the
		// sync dialog starts.
		if (isUserDataFlagSet(account)) {
			accountManager.setUserData(account, AccountHelper.Companion.getUserDataFlagKey(), "false");
			accountGeneral.enableSync(account);
		}

		// The sync dialog reports back through the SyncDialogCallbacks that this activity
		// implements, which leads to setupAccounts.
		SyncProgressDialog progressDialog = SyncProgressDialog.newInstance(account,
				RequestType.INCREMENTAL_SYNC, SyncObjectType.USER_PREFERENCE, false, true, true);

		// Commit the transaction
		activity.getFragmentManager().beginTransaction()
				.add(progressDialog, "com.solnonia.vtlib.sync.SyncDialog")
				.commitAllowingStateLoss();
		activity.getFragmentManager().executePendingTransactions();
	}

	private boolean isUserDataFlagSet(Account account) {
		// Only the exact string "true" counts; a missing value returns false before equals is
		// reached.
		return accountManager.getUserData(account, AccountHelper.Companion.getUserDataFlagKey()) != null &&
				accountManager.getUserData(account, AccountHelper.Companion.getUserDataFlagKey()).equals("true");
	}

	private boolean isUserLoggedIn(String identifier) {
		return loggedInUserDbHelper.hasAccount(identifier);
	}

	/**
	 * Starts the task that creates the new user account.
	 */
	private void startLoginTask(String identifier, String password) {
		String accountType = getResources().getString(R.string.account_type);
		LoginTask loginTask = new LoginTask(this);
		// The task is registered with the manager before it executes, so it can be attached to and
		// detached from activity instances.
		AsyncTaskManager.getInstance().addTask(this, loginTask);
		// createAccount reads these by position: identifier, password, account type, auth token
		// type.
		loginTask.execute(new String[]{identifier, password,
				accountType, AccountHelper.Companion.getAuthTokenType()});
	}

	/**
	 * Async task that creates a new user account.
	 */
	private class LoginTask extends VtAsyncTask {

		/**
		 * Swapped by attachActivity and detachActivity so that results reach the current activity
		 * instance; it is null while the task is detached.
		 */
		private Activity activity;

		public LoginTask(Activity activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before the background work, and shows the shared
			// authentication dialog.
			progressDialog.show(getFragmentManager());
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// The String[] built in startLoginTask is passed as the varargs array itself, so this
			// cast succeeds.
			return createAccount((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((Intent) result);
		}

		/**
		 * Never returns null: on success the intent holds the account name and type, and on
		 * failure it holds a LoginResult under KEY_LOGIN_RESULT.
		 */
		protected Intent createAccount(String... params) {
			String identifier = params[0];
			String password = params[1];
			String accountType = params[2];
			String authToken = params[3];

			Intent intent;
			try {
				Account account = accountCreator.createAccount(identifier, password, accountType, authToken);
				intent = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name)
						.putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
			} catch (AccountCreationErrorException e) {
				// Base 10 plus cause: authentication 12, timeout 15, "contact SolnoNia" 14,
				// "unknown error" 16, otherwise 10. Checks run in this order, so the first match
				// wins.
				int errorCode = 10;
				if (e.getCause() instanceof AuthenticationException) {
					errorCode += 2;
				} else if (e.getCause() instanceof com.solnonia.vtlib.exception.TimeoutException) {
					errorCode += 5;
				} else if (e.getLocalizedMessage().contains("contact SolnoNia")) {
					errorCode += 4;
				} else if (e.getLocalizedMessage().contains("unknown error")) {
					errorCode += 6;
				}
				LoginResult result = new LoginResult(errorCode, e.getMessage(), null);
				Log.e(DEBUG_TAG, "Error creating account.", e);
				// The failure travels as a Serializable extra, and handleResult detects it by the
				// presence of that key.
				intent = new Intent().putExtra(KEY_LOGIN_RESULT, result);
			}
			return intent;
		}

		protected void handleResult(Intent intent) {

			// The progress dialog is dismissed before either outcome is handled.
			progressDialog.dismissIfShown();
			if (intent.hasExtra(KEY_LOGIN_RESULT)) {
				LoginResult result = (LoginResult) intent.getSerializableExtra(KEY_LOGIN_RESULT);
				handleLoginResult(this.activity, result);
			} else {
				Bundle bundle = intent.getExtras();
				String accountName = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
				// Success joins the authenticator path here: the account is looked up by name and
				// then synced.
				Account account = accountGeneral.findAccountByName(accountName);
				if (account != null) {
					setResult(RESULT_OK);
					startSync(this.activity, account);
				}
			}
			// Removed only after the result has been handled.
			AsyncTaskManager.getInstance().removeTask(this);
		}

		@Override
		protected void attachActivity(Activity activity) {
			this.activity = activity;
		}

		@Override
		protected void detachActivity() {
			this.activity = null;
		}
	}

	/**
	 * Class that holds the result of the login.
	 */
	private class LoginResult implements Serializable {

		private final int resultCode;
		private final String resultDesc;
		private final Intent resultIntent;

		/**
		 * Every caller here passes a null bundle, so the intent carries only RESULT_CODE and
		 * RESULT_DESC.
		 */
		public LoginResult(int resultCode, String resultDesc, Bundle bundle) {
			// The action is "com.solnonia.intent.action.HOS_LOGIN_RESULT". RESULT_CODE and
			// RESULT_DESC are added first, then any bundle entries.
			this.resultIntent = new Intent("com.solnonia.intent.action.HOS_LOGIN" + "_RESULT");
			this.resultIntent.putExtra("RESULT_CODE", resultCode);
			this.resultIntent.putExtra("RESULT_DESC", resultDesc);
			if (bundle != null) {
				this.resultIntent.putExtras(bundle);
			}

			// The code and description are also kept as fields so handleLoginResult can switch on
			// the code without reading the intent.
			this.resultCode = resultCode;
			this.resultDesc = resultDesc;
		}

		public int getResultCode() {
			return resultCode;
		}

		public String getResultDesc() {
			return resultDesc;
		}

		public Intent getResultIntent() {
			return resultIntent;
		}
	}

	/**
	 * Dialog fragment that displays error information to the driver.
	 */
	public static class LoginFailedDialog extends DialogFragment {

		public static final String LOGIN_FAILED_DIALOG_TAG = "LoginFailedDialog";

		private static String ARG_ERROR_MESSAGE = "errorMessage";

		public static LoginFailedDialog newInstance(String errorMessage) {
			Bundle args = new Bundle();
			args.putString(ARG_ERROR_MESSAGE, errorMessage);

			LoginFailedDialog dialog = new LoginFailedDialog();
			dialog.setArguments(args);
			return dialog;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			return new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.error_login_failed))
					.setMessage(getArguments().getString(ARG_ERROR_MESSAGE,
							getString(R.string.error_occurred)))
					.setPositiveButton(getString(R.string.ok), (dialog, which) -> dialog.cancel())
					.create();
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			// Dismissing the error goes back out of the login activity.
			if (getActivity() != null) getActivity().onBackPressed();
		}
	}

}
