/*
 * Reports whether device location is switched on, returns the last GPS fix, and reads the newest
 * Fact from the given FactTable. Only the application context is kept, taken from whatever context
 * is passed in.
 */
package com.solnonia.vtlib.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.solnonia.vtlib.model.impl.Fact;
import com.solnonia.vtlib.permission.Permission;
import com.solnonia.vtlib.permission.PermissionManager;
import com.solnonia.vtlib.provider.adapters.FactTable;

public class LocationHelper {

    private final Context appContext;
    private final FactTable store;

    public LocationHelper(Context context, FactTable store) {
        // Keeping the application context rather than the passed one lets the helper outlive an
        // Activity without holding a reference to it.
        this.appContext = context.getApplicationContext();
        this.store = store;
    }

    public Fact getFact() {
        return store.findLatest();
    }

    public boolean isLocationEnabled() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Starts as OFF, so a missing setting, which is only logged, reads as disabled.
            int locationMode = android.provider.Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = android.provider.Settings.Secure.getInt(appContext.getContentResolver(),
                        android.provider.Settings.Secure.LOCATION_MODE);
            } catch (android.provider.Settings.SettingNotFoundException e) {
                Log.e(DeviceSessionHelper.class.getSimpleName(),
                        "Setting not found.", e);
            }
            return locationMode != android.provider.Settings.Secure.LOCATION_MODE_OFF;
        } else {
            // Before KitKat the test uses the allowed-providers list instead: any non-empty value
            // counts as enabled.
            String locationProviders = Settings.Secure.getString(appContext.getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /** The name the location lookups use; same as getLastKnownLocation. */
    public Location getLastLocation() {
        return getLastKnownLocation();
    }

    public Location getLastKnownLocation() {
        Location lastKnownLocation = null;
        LocationManager locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is asked, and only when the device has GPS and location
        // permission. In every other case, or when no fix has been recorded, null is returned.
        if (DeviceFeatureUtils.INSTANCE.hasGps(appContext) && PermissionManager.hasPermission(appContext, Permission.Location))
            lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);


        return lastKnownLocation;
    }
}
