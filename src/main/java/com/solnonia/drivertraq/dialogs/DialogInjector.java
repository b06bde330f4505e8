/*
 * Gives code outside AddExceptionDialog a way to set its four package-private dependencies. Each
 * static method assigns exactly one field and does nothing else, so each dependency must be set
 * before the dialog builds its view.
 */
package com.solnonia.drivertraq.dialogs;

import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DriverDailyAdapter;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.DailyLogManager;

public final class DialogInjector {

    public static void setDevicePrefs(AddExceptionDialog dialog, AppPreferences devicePrefs) {
        dialog.devicePrefs = devicePrefs;
    }

    public static void setDriverDailyDbHelper(AddExceptionDialog dialog, DriverDailyAdapter driverDailyDbHelper) {
        dialog.driverDailyDbHelper = driverDailyDbHelper;
    }

    public static void setDriverDailyUtil(AddExceptionDialog dialog, DailyLogManager driverDailyUtil) {
        dialog.driverDailyUtil = driverDailyUtil;
    }

    public static void setSyncHelper(AddExceptionDialog dialog, SyncRequestManager syncHelper) {
        dialog.syncHelper = syncHelper;
    }
}
