/*
 * Handles login attempts from the authentication view. An online login creates the device account
 * and then checks the server's minimum app version, while an offline login only checks the
 * password of an account already on the device. The online work runs on the IO scheduler, and each
 * outcome reaches the view on the main thread as a result intent or an error callback. Failures
 * are sorted by exception type into an app-update error, a network error that offers offline
 * login, or an account error.
 */
package com.solnonia.vtlib.authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.api.AccountPropertyRequest;
import com.solnonia.vtlib.authentication.account.AccountCreator;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.exception.AccountCreationErrorException;
import com.solnonia.vtlib.exception.OutdatedAppException;
import com.solnonia.vtlib.model.impl.AccountProperty;
import com.solnonia.vtlib.scheduler.SchedulerProvider;
import com.solnonia.vtlib.util.AppUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Creates the login account on the device and acts as the presenter of the
// authentication user interface.
public class AuthenticatorPresenter implements AuthCallbacks.CredentialsCallback {

    private static final String TAG = AuthenticatorPresenter.class.getSimpleName();

    private final Context context;

    private final AuthCallbacks.AccountCallback view;

    private final AccountHelper accountStore;
    private final AccountCreator accountService;
    private final AccountPropertyRequest propertyRepository;
    private final SchedulerProvider schedulerProvider;
    private final SessionManager accountRegistry;
    /**
     * When true, a name that already has a session in SessionManager is refused before any network
     * call.
     */
    private final boolean blockDuplicateLogin;

    public AuthenticatorPresenter(AuthCallbacks.AccountCallback view, SessionManager accountRegistry, AccountCreator accountService, Context context,
                                  AccountPropertyRequest propertyRepository, AccountHelper accountStore,
                                  SchedulerProvider schedulerProvider, boolean blockDuplicateLogin) {
        this.view = view;
        this.accountService = accountService;
        this.accountRegistry = accountRegistry;
        this.context = context;
        this.propertyRepository = propertyRepository;
        this.accountStore = accountStore;
        this.schedulerProvider = schedulerProvider;
        this.blockDuplicateLogin = blockDuplicateLogin;
    }

    @Override
    public void onLoginWithDetails(String accountName, String password, String accountType, String authTokenType) {

        // Both lookups run on the calling thread before the async work, so they reflect the device
        // before the new account is created; the error handler relies on them.
        Account account = accountStore.findAccountByName(accountName);
        Account activeAccount = accountStore.findActiveAccount();

        if (accountRegistry.findSession(accountName) != null && blockDuplicateLogin) {
            view.onAccountError(String.format(context.getString(R.string.error_account_already_logged_in), accountName));
        } else {
            view.showProgress(true);
            // createAccount and the version check both run inside the callable; an exception from
            // either reaches the error consumer, and success yields an intent with the account's
            // name and type.
            Observable.fromCallable(() -> {
                Account localAccount = accountService.createAccount(accountName, password, accountType, authTokenType);

                checkMinimumAppVersion(localAccount);

                Intent localIntent = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, localAccount.name).putExtra(AccountManager.KEY_ACCOUNT_TYPE, localAccount.type);

                return localIntent;

            }).subscribeOn(schedulerProvider.getIoScheduler())
                    .observeOn(schedulerProvider.getMainThreadScheduler())
                    .subscribe(
                            (Consumer<Intent>) (Intent result) -> {
                                view.showProgress(false);
                                view.deliverResult(Activity.RESULT_OK, result);
                            },
                            (Consumer<Throwable>) (Throwable throwable) -> {
                                view.showProgress(false);
                                Log.e(TAG, String.valueOf(throwable.getMessage()));
                                if (throwable instanceof AccountCreationErrorException) {
                                    // Offline login is offered only if the account is already on
                                    // the device, some account is active, and the cause of the
                                    // exception's cause is an IOException; other creation failures
                                    // show their own message.
                                    boolean validAccountExists = account != null && activeAccount != null;
                                    // A network failure with an existing account offers to continue without network
                                    if (validAccountExists && (throwable.getCause() != null && throwable.getCause().getCause() instanceof IOException)) {
                                        view.onNetworkError(accountName);
                                    } else {
                                        view.onAccountError(throwable.getMessage());
                                    }
                                } else if (throwable instanceof OutdatedAppException) {
                                    view.onError(throwable.getMessage());
                                } else {
                                    // Any other exception type shows a generic message.
                                    view.onAccountError(context.getString(R.string.account_creator_error_unknown));
                                }
                            });
        }
    }

    @Override
    public void onLogin(String accountName, String password) {
        // No network is involved here; accountStore checks the password locally.
        if (accountStore.checkPassword(accountName, password)) {
            view.onLoginWithoutSync(accountName);
        } else {
            view.onAccountError(context.getString(R.string.login_auth_failure));
        }
    }

    // Checks the minimum allowed app version against the account property app.version.minimum. If the current app version
    // is less than the minimum app version, an OutdatedAppException is thrown.
    private void checkMinimumAppVersion(Account account) {
        String minimumAppVersion;

        try {
            Map<String,String> searchFilterProperties = new HashMap<>();
            searchFilterProperties.put("name", "app.version.minimum");
            // The named property is taken as the first list entry; an empty list, a null body or a
            // failed request all throw and are wrapped as AccountCreationErrorException, so they
            // surface as account errors.
            List<AccountProperty> accountPropertyList = propertyRepository.getList(account, searchFilterProperties).getBody();
            minimumAppVersion = accountPropertyList.get(0).getValue();
        } catch (Exception e) {
            throw new AccountCreationErrorException("Unable to retrieve minimum app version.", e);
        }

        String currentAppVersion = AppUtil.instance.getVersionName(context);
        // A positive result means the minimum is newer: for minimum 2.1 against current 2.0.5, the
        // second component gives 1 > 0, so the login fails with OutdatedAppException.
        if (compareVersions(minimumAppVersion, currentAppVersion) > 0) {
            String message = String.format(context.getString(R.string.error_version_unsupported),
                    context.getString(R.string.app_name), currentAppVersion, minimumAppVersion);
            throw new OutdatedAppException(message);
        }
    }

    // Compares dot-separated version strings component by component, numerically where possible.
    private static int compareVersions(String first, String second) {
        String[] a = first.split("\\.");
        String[] b = second.split("\\.");
        // Missing components count as 0, so 2 and 2.0 are equal, and numbers compare as longs, so
        // 1.10 is after 1.9; a non-numeric component such as 2b against 2a falls back to string
        // order and gives a positive result.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            String x = i < a.length ? a[i].trim() : "0";
            String y = i < b.length ? b[i].trim() : "0";
            int cmp;
            try {
                cmp = Long.compare(Long.parseLong(x), Long.parseLong(y));
            } catch (NumberFormatException e) {
                cmp = x.compareTo(y);
            }
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }

    /**
     * Implemented by the activity hosting AuthenticatorFragment, which casts its activity to this
     * type to pass results on.
     */
    public interface AuthenticatorCallback {
        void deliverResult(int code, Intent result);
    }
}
