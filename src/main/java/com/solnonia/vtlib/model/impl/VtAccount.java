package com.solnonia.vtlib.model.impl;

import com.solnonia.vtlib.model.IVtAccount;

/**
 * A signed-in account as the logged_in_user table keeps it: the account name (its token), whether
 * it is the primary (logged-in) account, and whether it runs the background services.
 */
public class VtAccount extends Model implements IVtAccount {

    private final String accountToken;
    private boolean loggedIn;
    private boolean syncEnabled;

    public VtAccount(String accountToken, boolean loggedIn) {
        this.accountToken = accountToken;
        this.loggedIn = loggedIn;
    }

    @Override
    public String getAccountToken() {
        return accountToken;
    }

    @Override
    public String getName() {
        return accountToken;
    }

    @Override
    public String getUsername() {
        return accountToken;
    }

    @Override
    public boolean isLoggedIn() {
        return loggedIn;
    }

    @Override
    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    /** The account that runs the background services (is_background_service). */
    @Override
    public boolean isPremium() {
        return syncEnabled;
    }

    @Override
    public void setSyncEnabled(boolean syncEnabled) {
        this.syncEnabled = syncEnabled;
    }
}
