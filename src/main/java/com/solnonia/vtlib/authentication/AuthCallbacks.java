/*
 * Groups two callback contracts for sign-in screens: one reports account errors, progress and
 * network outcomes on top of the authenticator callback, and the other passes entered credentials.
 */
package com.solnonia.vtlib.authentication;

public interface AuthCallbacks {

    interface AccountCallback extends AuthenticatorPresenter.AuthenticatorCallback {
        void onAccountError(String message);
        void showProgress(boolean show);
        void onError(String msg);
        void onNetworkError(String accountName);
        void onLoginWithoutSync(String accountName);
    }

    interface CredentialsCallback {
        void onLogin(String username, String password);
        void onLoginWithDetails(String username, String accountName, String password, String confirmPassword);
    }

}
