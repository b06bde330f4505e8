/*
 * Shows the login form and passes the typed credentials to an injected presenter, which reports
 * back through the AuthCallbacks.AccountCallback methods implemented here. The form is filled from
 * activity intent extras or from a private preferences file. That file remembers the last account
 * name and the save-password choice, and a saved password is read from the AccountManager account
 * of that name. Results go to the hosting activity, which must implement
 * AuthenticatorPresenter.AuthenticatorCallback. Errors appear as dialogs while the fragment is
 * resumed and as toasts otherwise, and optional sign-up views start SignUpActivity and can resend
 * a confirmation email.
 */
package com.solnonia.vtlib.authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.activities.freeregistration.RegistrationTask;
import com.solnonia.vtlib.activities.freeregistration.SignUpActivity;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.dialogs.PasswordResetDialog;
import com.solnonia.vtlib.dialogs.ActionDialog;
import com.solnonia.vtlib.dialogs.AppUpdateDialog;
import com.solnonia.vtlib.dialogs.ConnectivityDialog;
import com.solnonia.vtlib.dialogs.LoginErrorDialog;
import com.solnonia.vtlib.dialogs.ProgressDialogFragment;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.preferences.AppPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Also acts as ConnectivityDialog.ConnectivityListener, so the no-network dialog it opens can
 * trigger an offline login through the presenter.
 */
public class AuthenticatorFragment extends Fragment
        implements AuthCallbacks.AccountCallback, ConnectivityDialog.ConnectivityListener {
    private static final String TAG = AuthenticatorFragment.class.getName();

    private static final String ARG_AUTH_TYPE = "AUTH_TYPE";
    private static final String ARG_ACCOUNT_TYPE = "ACCOUNT_TYPE";
    private static final int REQUEST_CODE_CONNECTIVITY_DIALOG = 2;
    private static final String SAVE_PASSWORD_PREF = "com.solnonia.vtlib.authentication.AuthenticatorFragment.SAVE_PASSWD";
    private static final String LAST_LOGIN_PREF = "com.solnonia.vtlib.authentication.AuthenticatorFragment.LAST_LOGIN";
    private static final String LAST_PASSWORD_PREF = "com.solnonia.vtlib.authentication.AuthenticatorFragment.LAST_PASSWD";

    /**
     * presenter, preferences, apiClient, context and accountPrefs are package-visible so
     * AuthenticatorFragmentInjector can set them.
     */
    AuthCallbacks.CredentialsCallback presenter;
    AppPreferences preferences;
    OkHttpHelper apiClient;

    Context context;

    /**
     * Holds the last account name and the save-password flag; onAttach opens it from a fixed
     * private preferences file.
     */
    SharedPreferences accountPrefs;

    private ProgressDialogFragment progressDialog;

    private EditText accountNameView;
    private EditText passwordView;
    private LinearLayout signUpSuccessLayout;
    private TextView signUpMessageView;

    private String accountType;
    private String authType;
    /**
     * Address returned by SignUpActivity; it is shown in the sign-up message and sent as both
     * account name and address when resending.
     */
    private String email;

    /**
     * Stores the auth token type in the arguments, which onAttach reads back; with the bare
     * constructor getArguments() would return null there.
     */
    public static AuthenticatorFragment newInstance(String authType) {
        AuthenticatorFragment fragment = new AuthenticatorFragment();
        Bundle args = new Bundle();
        args.putString(ARG_AUTH_TYPE, authType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        accountPrefs = activity.getSharedPreferences("com.solnonia.vtlib.authentication.AuthenticatorFragment.ACCOUNT_PREFS", Context.MODE_PRIVATE);
        authType = getArguments().getString(ARG_AUTH_TYPE);
        // The account type comes from the hosting activity's intent, not from the fragment
        // arguments.
        accountType = activity.getIntent().getStringExtra(ARG_ACCOUNT_TYPE);
    }

    @Override
    public void onCreate(Bundle intialState) {
        // Injection runs before super.onCreate, so presenter, preferences and apiClient are set
        // before any view setup uses them.
        VtApplication.Companion.getAppComponent().authenticatorComponentBuilder()
                .fragment(this)
                .build().inject(this);

        super.onCreate(intialState);

        // A retained fragment keeps the injected presenter and the sign-up email across
        // configuration changes, and onCreate is not called again for it.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A progress dialog already in the fragment manager under this tag is reused, so a
        // recreated activity can still dismiss it; otherwise a new one is built.
        progressDialog = (ProgressDialogFragment) getFragmentManager().findFragmentByTag("ProgressDialog");
        if (progressDialog == null) {
            progressDialog = ProgressDialogFragment.newInstance("", getString(R.string.authenticating), false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_login, container, false);

        // The account name must be filled before setupPasswordViews, which looks up the saved
        // password by the name already in the field.
        setupAccountNameField(view);
        setupPasswordViews(view);
        setupForgotPassword(view);
        setupSignUpViews(view);

        View loginBtn = view.findViewById(R.id.loginBtn);
        loginBtn.setOnClickListener((View v) -> {

            String accountName = accountNameView.getText().toString().trim();
            String password = passwordView.getText().toString().trim();
            // The trimmed name is remembered before validation, so even an attempt with an empty
            // password becomes the prefilled name next time.
            SharedPreferences.Editor editor = accountPrefs.edit()
                    .putString(LAST_LOGIN_PREF, accountName);
            // A saved password is read back from the account, which keeps it in the AccountManager
            // after a successful login; none is kept in the preferences.
            editor.remove(LAST_PASSWORD_PREF);
            editor.apply();
            // The name is checked first, so with both fields empty only the name field shows an
            // error.
            if (TextUtils.isEmpty(accountName)) {
                accountNameView.setError(getString(R.string.error_required_username));
                accountNameView.requestFocus();
            } else if (TextUtils.isEmpty(password)) {
                passwordView.setError(getString(R.string.error_required_password));
                passwordView.requestFocus();
            } else {
                performLogin(accountName, password);
            }
        });
        // Masking keeps only the size bits of screenLayout; the phone background is applied on
        // small and normal screens only.
        int screenLayout = (getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK);

        if (screenLayout == Configuration.SCREENLAYOUT_SIZE_SMALL || screenLayout == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            getActivity().getWindow().setBackgroundDrawableResource(R.drawable.mobile_login_background);
        }
        return view;
    }

    private void setupPasswordViews(View view) {

        passwordView = (EditText) view.findViewById(R.id.passwordEt);
        // When saving is on, the field is prefilled from the AccountManager account whose name
        // matches the name field; no matching account gives an empty field.
        boolean shouldSavePassword = accountPrefs.getBoolean(SAVE_PASSWORD_PREF, false);
        if (shouldSavePassword) {
            Account account = VtApplication.Companion.getAppComponent().getAccountHelper().findAccountByName(accountNameView.getText().toString());
            passwordView.setText(account == null ? "" : AccountManager.get(getActivity()).getPassword(account));
        }

        CheckBox saveCred = (CheckBox) view.findViewById(R.id.savePasswordCb);
        saveCred.setChecked(shouldSavePassword);
        // The checkbox is usable only if the activate_save_password resource is true and is greyed
        // out otherwise, but its stored checked state is still shown.
        saveCred.setEnabled(getResources().getBoolean(R.bool.activate_save_password));
        if (!getResources().getBoolean(R.bool.activate_save_password)) {
            saveCred.setTextColor(Color.GRAY);
        }
        // Each toggle is written to the preferences at once, whether or not a login follows.
        saveCred.setOnCheckedChangeListener((v, checked) -> accountPrefs.edit().putBoolean(SAVE_PASSWORD_PREF, checked).apply());

        CheckBox showCred = (CheckBox) view.findViewById(R.id.showPasswordCb);
        showCred.setOnCheckedChangeListener((compoundButton, checked) -> {
            // Changing the input type moves the cursor, so its position is saved here and restored
            // after the switch.
            int selection = passwordView.getSelectionStart();
            if (checked) {
                passwordView.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            } else {
                passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            passwordView.setSelection(selection);
        });
    }

    private void setupAccountNameField(View view) {
        accountNameView = (EditText) view.findViewById(R.id.accountNameEt);

        // Could be from HOS
        String driverId = null;
        // Account name sources in priority order: HOS driver id plus domain when both extras
        // exist, then the ACCOUNT_NAME extra, then the last login from preferences.
        if (getActivity().getIntent().getStringExtra("HOS_USER_ID") != null) {
            driverId = getActivity().getIntent().getStringExtra("HOS_USER_ID");
        }
        String hosDomain = null;
        if (getActivity().getIntent().getStringExtra("HOS_DOMAIN") != null) {
            hosDomain = getActivity().getIntent().getStringExtra("HOS_DOMAIN");
        }

        String intentUsername = getActivity().getIntent().getStringExtra("ACCOUNT_NAME");

        String accountName;
        // From HOS
        if (driverId != null && hosDomain != null) {
            // For example, a driver id d7 and domain fleet give d7@fleet; the field is locked
            // because the caller fixes the name.
            accountName = driverId + "@" + hosDomain;
            accountNameView.setEnabled(false);
        } else if (intentUsername != null) {
            accountName = intentUsername;
        } else {
            accountName = accountPrefs.getString(LAST_LOGIN_PREF, "");
            accountNameView.setEnabled(true);
        }
        accountNameView.setText(accountName);
    }

    private void setupForgotPassword(View view) {
        TextView forgotPassword = (TextView) view.findViewById(R.id.forgotPasswordTv);
        forgotPassword.setEnabled(getResources().getBoolean(R.bool.activate_forgot_password));
        if (!getResources().getBoolean(R.bool.activate_forgot_password)) {
            forgotPassword.setTextColor(Color.GRAY);
        }
        forgotPassword.setOnClickListener((v) -> {
            // The reset dialog receives the trimmed text of the name field, which may be empty.
            PasswordResetDialog passwordResetDialog = PasswordResetDialog.newInstance(accountNameView.getText().toString().trim());
            passwordResetDialog.show(getFragmentManager(), null);
        });
    }

    private void setupSignUpViews(View view) {
        // Sign-up views stay hidden unless AppPreferences enables them, and signUpSuccessLayout
        // and signUpMessageView are only looked up here.
        if (preferences.isSignUpEnabled()) {
            signUpSuccessLayout = (LinearLayout) view.findViewById(R.id.signUpSuccessLL);
            signUpMessageView = (TextView) view.findViewById(R.id.signupNotificationMessageTv);
            TextView signupTv = (TextView) view.findViewById(R.id.signupTv);
            signupTv.setVisibility(View.VISIBLE);
            // Request code 1 is matched in onActivityResult to read the registered email.
            signupTv.setOnClickListener((View v) -> startActivityForResult(new Intent(getActivity(), SignUpActivity.class), 1));

            view.findViewById(R.id.resendTv).setOnClickListener((View v) -> new ResendEmailTask(apiClient).execute());
            updateSignUpMessage();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // Only a successful sign-up updates the email; a missing extra yields an empty
                    // string, which keeps the success layout hidden.
                    email = data.getExtras().getString("result_intent_extra_email", "");
                    updateSignUpMessage();
                }
                break;
            default:
                break;
        }
    }

    private void updateSignUpMessage() {
        // The email is HTML-escaped before it goes into the markup, so characters such as < or &
        // display literally inside the blue font tag.
        String message = getString(R.string.signup_success_message) + " <font color=#0000FF>"
                + TextUtils.htmlEncode(String.valueOf(email)) + "</font>";
        signUpMessageView.setText(Html.fromHtml(message));
        // The success layout becomes visible only once an email is known.
        if (!TextUtils.isEmpty(email)) signUpSuccessLayout.setVisibility(View.VISIBLE);
    }

    private void performLogin(String accountName, String password) {
        presenter.onLoginWithDetails(accountName, password, accountType, authType);
    }

    @Override
    public void onError(String err) {
        // Reached for an outdated app; the update dialog is shown only while resumed, otherwise a
        // toast uses the injected context.
        if (isResumed()) {
            AppUpdateDialog.newInstance(err).show(getFragmentManager(), "AppVersionTooOldDialog");
        } else {
            Toast.makeText(context, err, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onNetworkError(String accountName) {
        // Network issue, could be an attempt to login without network connectivity.
        if (isResumed()) {
            // The dialog targets this fragment with request code 2, so the user's choice comes
            // back to onContinueWithoutNetwork.
            ConnectivityDialog dialog = ConnectivityDialog.newInstance(getResources(), accountName, true, false);
            dialog.setTargetFragment(this, REQUEST_CODE_CONNECTIVITY_DIALOG);
            dialog.show(getFragmentManager(), null);
        } else {
            Toast.makeText(context, context.getString(R.string.error_login_failed_no_network), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onLoginWithoutSync(String accountName) {
        // The LOGIN_WITHOUT_SYNC flag tells the activity that only local credentials were checked.
        deliverResult(Activity.RESULT_OK,
                new Intent().putExtra("LOGIN_WITHOUT_SYNC", true).putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName));
    }


    /**
     * Display a generic account error dialog for errors that the user might be able to correct.
     */
    @Override
    public void onAccountError(String message) {
        if (isResumed()) {
            LoginErrorDialog.newInstance(message).show(getFragmentManager(), "LoginFailedDialog");
        } else {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showProgress(boolean show) {
        if (show) {
            progressDialog.show(getFragmentManager());
        } else {
            progressDialog.dismissIfShown();
        }
    }

    @Override
    public void deliverResult(int result, Intent intent) {
        // The activity is cast to AuthenticatorCallback, so a host without that interface throws
        // ClassCastException; while detached getActivity is null and the result is dropped.
        AuthenticatorPresenter.AuthenticatorCallback callback = (AuthenticatorPresenter.AuthenticatorCallback) getActivity();
        if (callback != null) {
            callback.deliverResult(result, intent);
        }
    }

    @Override
    public void onRetry(DialogFragment dialog) { // NOPMD
        // nothing: callback method
    }

    @Override
    public void onConfirmed(DialogFragment dialog) { // NOPMD
        // nothing: callback method
    }

    @Override
    public void onContinueWithoutNetwork(DialogFragment dialog, String accountName) {
        // Credentials are read again from the fields rather than taken from accountName;
        // presenter.onLogin checks them against the stored account and answers with
        // onLoginWithoutSync or onAccountError.
        String loginUserName = accountNameView.getText().toString().trim();
        String loginPassword = passwordView.getText().toString().trim();
        presenter.onLogin(loginUserName, loginPassword);
    }

    @Override
    public void onCancelled(DialogFragment dialog) { // NOPMD
        // nothing: callback method
    }

    /**
     * Resends the sign-up confirmation through RegistrationTask to the address that SignUpActivity
     * returned.
     */
    private class ResendEmailTask extends RegistrationTask {

        public ResendEmailTask(OkHttpHelper apiClient) {
            super(apiClient);
        }

        @Override
        public Map<String, String> buildRequestParams() {
            Map<String, String> params = new HashMap<>();
            // Both accountName and email carry the registered address, and resetPassword is sent
            // as true.
            params.put("accountName", email);
            params.put("resetPassword", "true");
            params.put("email", email);
            return params;
        }

        @Override
        public String getDialogTitle() {
            return getString(R.string.error_email_resend_failed);
        }

        @Override
        protected FragmentManager provideFragmentManager() {
            // Uses the activity's fragment manager, so the task's dialogs are attached to the
            // activity.
            return getActivity().getFragmentManager();
        }

        @Override
        protected Activity getHostActivity() {
            return getActivity();
        }

        @Override
        protected void onRegistrationSuccess() {
            // The registered address is formatted into the email_resent_message resource.
            ActionDialog emailResentDialog = ActionDialog.newInstance(
                    getString(R.string.email_resent),
                    String.format(getString(R.string.email_resent_message), email),
                    null, null);
            emailResentDialog.show(provideFragmentManager(), "ResentEmail");
        }
    }
}
