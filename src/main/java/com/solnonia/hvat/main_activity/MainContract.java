/*
 * Pairs the startup screen's routing and error callbacks with the presenter's start and teardown
 * calls.
 */
package com.solnonia.hvat.main_activity;

public interface MainContract {
    interface View2 {

        void showError(StartupPresenter.ErrorMessage errorMessage);

        void showDrawer();

        void showMainActivity();

        void showLogin();

        void exitApp();
    }

    interface Presenter {
        void start();

        void onDestroy();
    }
}
