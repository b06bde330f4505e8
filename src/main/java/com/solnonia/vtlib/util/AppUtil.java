/*
 * Sets up activities: it turns on StrictMode when a stored preference asks for it, reads the
 * installed version name, sets keep-screen-on from the user's preferences and returns a distance
 * conversion factor. applyActivityPolicy runs the StrictMode step first and then the
 * keep-screen-on step, using the given session's preferences. The class is a stateless singleton
 * reached through instance.
 */
package com.solnonia.vtlib.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.StrictMode;
import android.view.WindowManager;

import com.solnonia.model.impl.OdometerUnits;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.IUserSession;

import java.util.Objects;

public final class AppUtil {

    public static final AppUtil instance = new AppUtil();

    private AppUtil() {
    }

    /**
     * StrictMode is set up only when the preference store's flag is true; otherwise any existing
     * policies stay as they are. Violations are only logged.
     */
    public final void enableStrictMode() {
        if (VtApplication.Companion.getInstance().getAppComponent().getPreferencesStore().isStrictModeEnabled()) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectAll().penaltyLog().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().detectLeakedClosableObjects().detectAll().penaltyLog().build());
        }
    }

    /**
     * A failed package lookup is rethrown as a RuntimeException, so callers never get a null or
     * fallback version name.
     */
    public final String getVersionName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo ptInfo = pm.getPackageInfo(context.getPackageName(), 0);
            String versionName = ptInfo.versionName;
            return versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package info: " + e);
        }

    }

    /**
     * The window keeps the screen on only when isDarkMode() is true. A null preference util clears
     * the flag, just as a false value does.
     */
    public final void setKeepScreenOn(Activity activity, IUserPreferenceUtil userPreferenceUtil) {
        if (userPreferenceUtil != null && userPreferenceUtil.isDarkMode()) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /** Applies the user's display settings to an activity; same as setKeepScreenOn. */
    public final void applyUserSettings(Activity activity, IUserPreferenceUtil userPreferenceUtil) {
        setKeepScreenOn(activity, userPreferenceUtil);
    }

    /**
     * With a null session StrictMode is still checked, but the window flags are left as they were.
     */
    public final void applyActivityPolicy(Activity activity, IUserSession userSession) {
        enableStrictMode();

        if (userSession != null) {
            IUserPreferenceUtil prefUtil = userSession.getPreferenceUtil();
            setKeepScreenOn(activity, prefUtil);
        }
    }

    /**
     * Example: KILOMETERS gives 1.0. Any other value, null included, gives 1.609344.
     */
    public final double getUnitConversionFactor(OdometerUnits units) {
        double unitFactor = 1d;
        if (!Objects.equals(units, OdometerUnits.KILOMETERS)) {
            // Kilometers per mile
            unitFactor = 1.609344;
        }
        return unitFactor;
    }
}
