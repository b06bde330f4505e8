/*
 * Static setters that write SplashScreenFragment's presenter and notificationManager fields
 * directly, which works because those fields are package-private and in this package.
 */
package com.solnonia.hvat.main_activity;

import android.app.NotificationManager;

public final class SplashScreenFragmentInjector {

    public static void setPresenter(SplashScreenFragment target, MainContract.Presenter presenter) {
        target.presenter = presenter;
    }

    public static void setNotificationManager(SplashScreenFragment target, NotificationManager notificationManager) {
        target.notificationManager = notificationManager;
    }
}
