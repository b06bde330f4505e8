package com.solnonia.vtlib.model;

import com.solnonia.model.IModel;

/**
 * Account model holding an account token, login state and premium flag.
 */
public interface IVtAccount extends IModel {
    String getAccountToken();

    /**
     * This login flag is separate from IUserSession.isLoggedIn.
     */
    boolean isLoggedIn();

    void setLoggedIn(boolean loggedIn);

    boolean isPremium();

    void setSyncEnabled(boolean syncEnabled);

    /** The account's name, which is also its token. */
    String getName();

    String getUsername();
}
