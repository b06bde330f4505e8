/*
 * Turns one GPS fix into display values: latitude and longitude, a rounded place text from
 * LocationFinder, and a street address from the Android Geocoder. Position reads first check
 * whether the current user has an open position malfunction, and cache that answer. That cached
 * flag and the manual-location flag swap real coordinates for marker values and blank the place
 * text. Address lookups run off the caller's thread and fall back to the precise place text.
 */
package com.solnonia.vtlib.services.gps;

import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.solnonia.model.impl.EventType;
import com.solnonia.geo.LocationFinder;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.di.AppComponent;
import com.solnonia.vtlib.provider.adapters.MalfunctionTable;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public final class AddressResolver {

    public static final Companion Companion = new Companion();
    private static final String TAG = AddressResolver.class.getSimpleName();
    private final GpsFix _gpsFix;
    private final double _accuracy;
    private final boolean _manualLocation;
    private final Geocoder _geocoder;
    /**
     * Null until the first position read, then fixed for this object's life, so a malfunction
     * opened or closed later is not seen.
     */
    private Boolean _mockPosition;
    private String _preciseCoordinates;
    private String _coarseCoordinates;

    public AddressResolver(GpsFix gpsFix, double accuracy, boolean manualLocation) {
        _gpsFix = gpsFix;
        _accuracy = accuracy;
        _manualLocation = manualLocation;

        _geocoder = new Geocoder(VtApplication.Companion.getContext(), Locale.getDefault());
    }

    public final GpsFix getGpsFix() {
        return _gpsFix;
    }

    public final double getAccuracy() {
        return _accuracy;
    }

    // 1002 is reported while a position malfunction is open, 1000 for a manual location
    public final double getLatitude() {
        // getLongitude and getCoordinatesText share this lazy check, and whichever runs first
        // queries the database.
        if (_mockPosition == null) {
            _mockPosition = isMalfunctionPosition();
        }

        if (_mockPosition) {
            return 1002.0;
        } else {
            return _manualLocation ? 1000.0 : _gpsFix.getLatitude();
        }
    }

    public final double getLongitude() {
        if (_mockPosition == null) {
            _mockPosition = isMalfunctionPosition();
        }

        if (_mockPosition) {
            return 1002.0;
        } else {
            return _manualLocation ? 1000.0 : _gpsFix.getLongitude();
        }
    }

    private final double roundTo(double value, int precision) {
        // Precision 2 gives factor 100, so 52.3456 becomes 5234.56, rounds to 5235 and ends as
        // 52.35.
        int factor = (int) Math.pow(10.0, precision);
        return (double) Math.round(value * factor) / factor;
    }

    /**
     *
     * @param coarse If true the position is rounded to 1 decimal digit, otherwise to 2 digits
     * @return the location text, empty for a malfunction or manual position
     */
    public final String getCoordinatesText(boolean coarse) {

        if (_mockPosition == null) {
            _mockPosition = isMalfunctionPosition();
        }

        String positionText = "";

        // Only a real, non-manual fix reaches LocationFinder, and each precision's result is
        // cached so later calls reuse one lookup.
        if (!_mockPosition && !_manualLocation) {

            if (coarse) {
                if (_coarseCoordinates == null) {
                    _coarseCoordinates =
                            LocationFinder.findLocation(roundTo(_gpsFix.getLatitude(), 1), roundTo(_gpsFix.getLongitude(), 1));
                }
                positionText = _coarseCoordinates;

            } else {
                if (_preciseCoordinates == null) {
                    _preciseCoordinates =
                            LocationFinder.findLocation(roundTo(_gpsFix.getLatitude(), 2), roundTo(_gpsFix.getLongitude(), 2));
                }
                positionText = _preciseCoordinates;
            }
        }

        return positionText;
    }

    // The address stream the remark dialog fills its location from
    public final Observable<String> getAddressUpdates() {
        return lookupAddress();
    }

    public final Observable<String> lookupAddress() {

        // fromCallable delays the blocking Geocoder call until subscription, and subscribeOn(io)
        // moves it off the caller's thread; every subscription repeats the lookup.
        Observable<String> observable = Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() {
                try {
                    // The marker values 1002 and 1000 lie outside the latitude range, so Geocoder
                    // throws IllegalArgumentException, which is logged below before the fallback.
                    List<Address> addresses = _geocoder.getFromLocation(getLatitude(), getLongitude(), 1);

                    if (addresses != null && !addresses.isEmpty()) {
                        // Only the first address line of the single requested result is used.
                        return addresses.get(0).getAddressLine(0);
                    }
                } catch (IOException e) {
                    Log.w(Companion.getLogTag(), "Service not available", e);
                } catch (IllegalArgumentException e) {
                    Log.w(Companion.getLogTag(), "Invalid position. Latitude = " + getLatitude() + ", Longitude = " + getLongitude(), e);
                }

                // Reached when there is no result or either exception occurs; it yields the
                // two-decimal place text, or the empty string for malfunction or manual positions.
                return getCoordinatesText(false);
            }
        }).subscribeOn(Schedulers.io());

        return observable;
    }

    private final boolean isMalfunctionPosition() {
        AppComponent applicationComponent = VtApplication.Companion.getContext().getAppComponent();
        Long userId = applicationComponent.getPreferencesStore().getCurrentUserId();
        MalfunctionTable malfunctionTable = applicationComponent.getRouteDao();

        // With no current user the position is never treated as a malfunction.
        return userId != null && malfunctionTable.hasOpenByType(userId, EventType.MalPos);
    }

    public static final class Companion {
        private Companion() {
        }

        private String getLogTag() {
            return TAG;
        }
    }
}
