/*
 * Decides where the app goes at launch. The constructor captures the launch intent's extras.
 * start() runs the account or session work chosen by launch_type on the I/O scheduler. Back on the
 * main-thread scheduler, it either shows an error or routes the view to exit, login, the drawer or
 * the main screen, based on the logged-in sessions and the foreground session's auto-drive
 * setting. onDestroy disposes that single run.
 */
package com.solnonia.hvat.main_activity;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import java8.util.Optional;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.authentication.account.AccountCreator;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.exception.AccountCreationErrorException;
import com.solnonia.vtlib.exception.AuthenticationException;
import com.solnonia.vtlib.crashreports.CrashLogger;
import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.UserPreferenceUtil;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.preferences.DbPreferenceStore;
import com.solnonia.vtlib.provider.adapters.UserPreferenceDao;
import com.solnonia.vtlib.scheduler.SchedulerProvider;
import com.solnonia.vtlib.util.HosAccountProperties;
import com.solnonia.vtlib.util.UserPermissions;

import java.util.ArrayList;

public class StartupPresenter implements MainContract.Presenter {

    private final MainContract.View2 view;
    private final Context context;
    private final SessionManager sessionManager;
    private final AccountHelper accountManager;
    private final UserPermissions driverLoginChecker;
    private final AccountCreator accountAuthenticator;
    private final HosAccountProperties settingsHelper;
    private final UserPreferenceDao contentResolverHelper;
    private final AppPreferences preferencesHolder;
    private final SchedulerProvider schedulers;
    private final int launchType;
    private final boolean isAddAccount;
    private final String accountName;
    private final ArrayList<Account> loggedOutAccounts;
    private final String selectedAccountName;
    private final boolean restartServices;
    private final boolean createOffDutyOnLogout;
    private io.reactivex.disposables.Disposable subscription;

    @SuppressWarnings("squid:S00107")
    public StartupPresenter(MainContract.View2 view, Intent intent,
                            SessionManager sessionManager,
                            AccountHelper accountManager,
                            UserPermissions driverLoginChecker,
                            AccountCreator accountAuthenticator,
                            Context context,
                            HosAccountProperties settingsHelper,
                            UserPreferenceDao contentResolverHelper,
                            AppPreferences preferencesHolder,
                            SchedulerProvider schedulers) {
        this.view = view;
        this.sessionManager = sessionManager;
        this.accountManager = accountManager;
        this.driverLoginChecker = driverLoginChecker;
        this.accountAuthenticator = accountAuthenticator;
        this.context = context;
        this.settingsHelper = settingsHelper;
        this.contentResolverHelper = contentResolverHelper;
        this.preferencesHolder = preferencesHolder;
        this.schedulers = schedulers;
        // Extras are read once here. accountName and selectedAccountName both come from
        // account_name and are used by launch types 0 and 1 respectively. A missing launch_type
        // becomes -1, which falls into the default branch and does no work.
        isAddAccount = intent.getBooleanExtra("is_add_account", false);
        accountName = intent.getStringExtra("account_name");
        launchType = intent.getIntExtra("launch_type", -1);
        // Null when the extra is absent; only launch type 2 reads it.
        loggedOutAccounts = intent.getParcelableArrayListExtra("accounts_logged_out");
        selectedAccountName = intent.getStringExtra("account_name");
        restartServices = intent.getBooleanExtra("restart_services", false);
        createOffDutyOnLogout = intent.getBooleanExtra("create_off_duty_on_logout", false);
    }

    @Override
    public void start() {
        // The guard makes start() run the work at most once per presenter. After onDestroy the
        // disposed subscription stays non-null, so a later start() does nothing.
        if (subscription == null) {
            subscription = io.reactivex.Single.fromCallable(() -> {
                // 0: add account, 1: select account, 2: log out accounts
                switch (launchType) {
                    // Builds this account's preference store and preference util and rejects a
                    // co-driver add without driver permission. It then completes account setup
                    // when needed, registers a session for the account's server URL and deletes
                    // old crash logs.
                    case 0:
                        Account account = accountManager.findAccountByName(accountName);
                        long userId = accountManager.getUserId(account);
                        DbPreferenceStore preferenceStore = new DbPreferenceStore(userId, contentResolverHelper);
                        IUserPreferenceUtil userPreferenceUtil = new UserPreferenceUtil(context.getResources(), settingsHelper, preferenceStore, accountName);

                        // Only an added account is checked; e.g. isAddAccount true with no driver
                        // permission returns the co-driver error before any setup or session is
                        // created.
                        if (isAddAccount && !driverLoginChecker.hasDriverPermission(userPreferenceUtil)) {
                            ErrorMessage errorMessage = new ErrorMessage(context.getString(R.string.error_co_driver_login_title), context.getString(R.string.error_co_driver_login_message));
                            return Optional.of(errorMessage);
                        }
                        try {
                            addAccountIfMissing(account, userPreferenceUtil);
                        } catch (AccountCreationErrorException e) {
                            Throwable cause = e.getCause();
                            String message = e.getMessage();

                            // An authentication failure gets the generic account-creation text
                            // instead of the exception's message; other causes keep
                            // e.getMessage().
                            if (cause instanceof AuthenticationException) {
                                message = context.getString(R.string.error_account_creation_message);
                            }

                            ErrorMessage errorMessage = new ErrorMessage(context.getString(R.string.error_account_creation_title), message);
                            return Optional.of(errorMessage);
                        }
                        sessionManager.addSession(userPreferenceUtil.getServerUrl());
                        CrashLogger.deleteOldLogs();
                        break;

                    // Makes the named session the foreground one and, when restart_services is
                    // set, the background one too.
                    case 1:
                        IUserSession userSession = sessionManager.findSession(selectedAccountName);
                        sessionManager.assignForegroundSession(userSession);

                        if (restartServices) {
                            sessionManager.assignBackgroundSession(userSession);
                        }
                        break;

                    // Passes the accounts from the intent and the create_off_duty_on_logout flag
                    // to the session manager.
                    case 2:
                        sessionManager.logoutAccounts(loggedOutAccounts, createOffDutyOnLogout);
                        break;

                    default:
                        // noop
                }

                // An empty Optional means no error, so the subscriber below goes on to routing.
                return Optional.<ErrorMessage>empty();

            }).subscribeOn(schedulers.getIoScheduler()).observeOn(schedulers.getMainThreadScheduler()).subscribe(errorMessage -> {
                if (errorMessage.isPresent()) {
                    view.showError(errorMessage.get());
                } else {
                    // With no logged-in session, the view exits when isVbusPreviouslyStarted is
                    // false and shows login otherwise. E.g. if type 2 logs out the last account
                    // and that flag is true, the user lands on login.
                    if (sessionManager.getLoggedInSessions().isEmpty()) {

                        if (!preferencesHolder.isVbusPreviouslyStarted()) {
                            view.exitApp();
                        } else {
                            view.showLogin();
                        }
                        return;
                    }

                    // Otherwise the foreground session's auto-drive setting picks the drawer when
                    // on and the main screen when off.
                    if (sessionManager.getForegroundSession().getPreferenceUtil().isAutoDrive()) {
                        view.showDrawer();
                    } else {
                        view.showMainActivity();
                    }
                }
            });
        }
    }

    /**
     * Drops the startup work's result once the view is gone, so it routes no view that has left.
     */
    @Override
    public void onDestroy() {
        if (subscription != null) {
            subscription.dispose();
        }
    }

    /**
     * Completes account setup only for an auto-drive user when the session manager has no primary
     * session yet; in any other case it does nothing. An AccountCreationErrorException from the
     * setup propagates to start(), which turns it into an error message.
     */
    private void addAccountIfMissing(Account account, IUserPreferenceUtil userPreferenceUtil) {
        if (userPreferenceUtil.isAutoDrive()) {
            IUserSession currentUserSession = sessionManager.getPrimarySession();

            if (currentUserSession == null) {
                String accountType = context.getString(R.string.account_type);
                String userDataKey = AccountHelper.Companion.getAccountType();
                accountAuthenticator.completeAccountSetup(account, accountType, userDataKey);
            }
        }
    }

    /**
     * Title and text for the error dialog the view shows.
     */
    static class ErrorMessage {

        final String title;
        final String message;

        ErrorMessage(String title, String message) {
            this.title = title;
            this.message = message;
        }
    }
}
