/*
 * Shows the device's latest location fix and its reverse-geocoded address. While resumed, the
 * fragment starts the tracking service with the override extra true, binds to it and registers
 * with its tracking core as a fix listener. onPause sends the extra as false, unregisters and
 * unbinds. Each fix arrives in onLocationFix, which geocodes the position when there is one and
 * redraws the labels through updateViews.
 */
package com.solnonia.hvat.location;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.content.ServiceConnection;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solnonia.hvat.message.main.MessageHelper;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.services.VtService;
import com.solnonia.vtlib.services.location.LocationFinder;
import com.solnonia.vtlib.services.location.LocationFix;
import com.solnonia.vtlib.services.location.LocationTrackingService;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

public class LocationFragment extends Fragment implements LocationTrackingService.LocationFixListener {

    /**
     * Last fix from onLocationFix; null until one arrives, so onResume redraws only once it is
     * set.
     */
    private LocationFix locationSource;
    private TextView longitudeLabel;
    private TextView latitudeLabel;
    private TextView speedLabel;
    private TextView timeLabel;
    private TextView accuracyLabel;
    private TextView altitudeLabel;
    private TextView addressLabel;
    private TextView gpsStatusLabel;
    private Geocoder geocoder;
    /**
     * Last lookup result; kept when a fix has no location, set to null when a lookup finds nothing
     * or fails.
     */
    private Address address;
    /**
     * Set in onAttach; onResume and onPause bind and unbind through it, so they rely on onAttach
     * having run.
     */
    private Context appContext;

    public static LocationFragment newInstance() {
        Bundle args = new Bundle();
        LocationFragment fragment = new LocationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Retaining the instance keeps locationSource and address across configuration changes, so
        // the last fix can be redrawn without waiting for a new one.
        setRetainInstance(true);
        View v = inflater.inflate(R.layout.location_fragment, parent, false);
        gpsStatusLabel = (TextView)v.findViewById(R.id.target_label_gps_status);
        longitudeLabel = (TextView)v.findViewById(R.id.target_label_longitude);
        latitudeLabel = (TextView)v.findViewById(R.id.target_label_latitude);
        timeLabel = (TextView)v.findViewById(R.id.target_label_time);
        accuracyLabel = (TextView)v.findViewById(R.id.target_label_accuracy);
        speedLabel = (TextView)v.findViewById(R.id.target_label_speed);
        altitudeLabel = (TextView)v.findViewById(R.id.target_label_altitude);
        addressLabel = (TextView)v.findViewById(R.id.target_label_address);
        geocoder = new Geocoder(getActivity(), Locale.getDefault());
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Intent intent = new Intent(getActivity(), VtService.class).putExtra(VtService.Companion.getOverrideKey(), true);
        // The bind below uses flags 0, which do not create the service; this start is what brings
        // it up.
        ContextCompat.startForegroundService(getActivity(), intent);
        // Bound to the service so its tracking core hands the fixes to onLocationFix.
        appContext.bindService(new Intent(appContext, VtService.class), trackingConnection, 0);

        if (locationSource != null) {
            updateViews();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Intent intent = new Intent(getActivity(), VtService.class).putExtra(VtService.Companion.getOverrideKey(), false);
        ContextCompat.startForegroundService(getActivity(), intent);
        // trackingCore is null if the connection never completed or the service disconnected, so
        // removal is skipped then.
        if (trackingCore != null) {
            trackingCore.removeListener(this);
            trackingCore = null;
        }
        appContext.unbindService(trackingConnection);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        VtApplication.Companion.getRefWatcher(appContext).watch(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        appContext = activity.getApplicationContext();
    }

    /**
     * The status label covers three statuses and leaves its text alone for any other; the six
     * numeric labels show the unknown string when the fix has no location.
     */
    private void updateViews() {

        LocationFinder.FixStatus gpsStatus = locationSource.getStatus();
        Location location = locationSource.getLocation();

        if (gpsStatus == LocationFinder.FixStatus.FirstTime) {
            gpsStatusLabel.setText(getString(R.string.firstTime));
        } else if (gpsStatus == LocationFinder.FixStatus.Timeout) {
            gpsStatusLabel.setText(getString(R.string.timeOut));
        } else if (gpsStatus == LocationFinder.FixStatus.PositionFound) {
            gpsStatusLabel.setText(getString(R.string.positionFound));
        }

        if (location == null) {
            longitudeLabel.setText(getString(R.string.unknown));
            latitudeLabel.setText(getString(R.string.unknown));
            timeLabel.setText(getString(R.string.unknown));
            accuracyLabel.setText(getString(R.string.unknown));
            speedLabel.setText(getString(R.string.unknown));
            altitudeLabel.setText(getString(R.string.unknown));
        } else {
            // Locale.US keeps a dot as decimal separator on any device; e.g. a latitude of
            // 51.5074456 shows as 51.507446.
            longitudeLabel.setText(String.format(Locale.US, "%.6f", location.getLongitude()));
            latitudeLabel.setText(String.format(Locale.US, "%.6f", location.getLatitude()));
            // Fix time is epoch milliseconds, shown as a Joda ISO-8601 timestamp in the default
            // time zone.
            timeLabel.setText(new DateTime(location.getTime()).toString());
            accuracyLabel.setText(String.format(Locale.US, "%.0f m", location.getAccuracy()));
            // getSpeed is in metres per second and 2.23694 converts to miles per hour; e.g. 10 m/s
            // gives 22.3694, shown as 22 mph.
            final double mph = 2.23694 * location.getSpeed();
            speedLabel.setText(String.format(Locale.US, "%.0f mph", mph));
            altitudeLabel.setText(String.format(Locale.US, "%.0f m", location.getAltitude()));
        }

        addressLabel.setText(MessageHelper.formatAddress(address));
    }

    private LocationTrackingService trackingCore;

    private final ServiceConnection trackingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to VtService.LocalBinder to reach the tracking core, which then
            // gets this fragment as a listener.
            trackingCore = ((VtService.LocalBinder) service).getTrackingCore();
            trackingCore.addListener(LocationFragment.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            trackingCore = null;
        }
    };

    /**
     * A fix without a location keeps the previous address on screen; the labels are redrawn for
     * every fix.
     */
    @Override
    public void onLocationFix(LocationFix locationSource) {
        this.locationSource = locationSource;

        if (locationSource != null && locationSource.getLocation() != null) {
            address = geocode(locationSource.getLocation().getLatitude(), locationSource.getLocation().getLongitude());
        }

        updateViews();
    }

    /**
     * Asks for at most one match and returns it, or null when the list is null or empty or an
     * IOException is thrown and logged.
     */
    private Address geocode(double lat, double lon) {
        Address address = null;

        try {
            List<Address> matches = geocoder.getFromLocation(lat, lon, 1);

            if (matches != null && matches.size() > 0) {
                address = matches.get(0);
            }
        } catch (IOException ex) {
            Log.e(getClass().getSimpleName(), getString(R.string.error_geofence), ex);
        }

        return address;
    }
}
