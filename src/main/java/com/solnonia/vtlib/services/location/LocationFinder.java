/*
 * Runs one-shot location searches. start registers for updates from the best enabled provider and
 * arms a timeout; each incoming fix may replace the best location seen, and the first fix within
 * the desired accuracy, or the timeout, reports one result and stops the search. The timeout
 * travels from the Timer thread through a Handler, so timeout results are delivered on the
 * handler's looper thread. One shared instance lives until release clears it, and start, stop and
 * notifyResult all share the timer, listener and lastLocation fields.
 */
package com.solnonia.vtlib.services.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.permission.Permission;
import com.solnonia.vtlib.permission.PermissionManager;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.Duration;

public final class LocationFinder {
    private Context context;
    private LocationManager locationManager;
    private Duration timeout;
    private Timer timer;
    private FinderTimeoutHandler handler;
    private LocationListener locationListener;
    private LocationFinder.LocationCallback listener;
    /**
     * Best fix of the current search as judged by isBetterLocation; it is reset to null at each
     * start and returned with the result, so a timeout can report a fix that missed the accuracy
     * target, or null.
     */
    private Location lastLocation;
    /**
     * Threshold in meters, compared with Location.getAccuracy; it is read on every fix, so a
     * change applies to a search already running.
     */
    private int desiredAccuracy;
    private static LocationFinder instance;

    private LocationFinder(Context context, LocationManager locationManager, Duration timeout, int desiredAccuracy) {
        // Handler() with no argument binds to the calling thread's looper, so the finder must be
        // created on a thread that has one, and timeout results arrive there.
        this.handler = new LocationFinder.FinderTimeoutHandler(this);
        // Holding only the application context means the singleton keeps no reference to the
        // caller's component.
        this.context = context.getApplicationContext();
        this.locationManager = locationManager;
        this.timeout = timeout;
        this.timer = new Timer();
        this.desiredAccuracy = desiredAccuracy;
        this.locationListener = new LocationFinder.LocationChangeListener();
    }

    /**
     * Arguments are used only when no instance exists; later calls return the existing finder
     * unchanged, so a new timeout or accuracy has to go through the setters.
     */
    public static LocationFinder getInstance(Context context, LocationManager locationManager, Duration timeout, int desiredAccuracy) {
        if (instance == null) {
            instance = new LocationFinder(context, locationManager, timeout, desiredAccuracy);
        }

        return instance;
    }

    /**
     * Applies the new timeout by restarting the search for the current listener, which discards
     * the best fix so far and starts the wait over.
     */
    public void setTimeout(Duration timeout) {
        this.timeout = timeout;
        this.timer.cancel();
        this.start(this.listener);
    }

    public void setDesiredAccuracy(int desiredAccuracy) {
        this.desiredAccuracy = desiredAccuracy;
    }

    public void release() {
        this.stop();
        // After this, the next getInstance builds a new finder from its arguments.
        instance = null;
    }

    public void stop() {
        // With the listener cleared, a timeout message already queued on the handler still reaches
        // notifyResult but calls nobody.
        this.listener = null;
        this.timer.cancel();
        if (PermissionManager.hasPermission(this.context, Permission.Location)) {
            this.locationManager.removeUpdates(this.locationListener);
        }

    }

    public void start(LocationFinder.LocationCallback listener) {
        this.listener = listener;
        // A cancelled java.util.Timer cannot schedule again, so the old one is cancelled here and
        // a fresh one is created below.
        this.timer.cancel();
        this.lastLocation = null;
        Criteria criteria = new Criteria();
        criteria.setAccuracy(1);
        // With enabledOnly true, getBestProvider considers only enabled providers and returns null
        // when none qualifies.
        String provider = this.locationManager.getBestProvider(criteria, true);

        if (provider != null && PermissionManager.hasPermission(this.context, Permission.Location)) {
            // Zero minimum time and distance ask for every update the provider produces.
            this.locationManager.requestLocationUpdates(provider, 0L, 0.0F, this.locationListener);
        } else {
            // No fixes arrive on this path, but the timeout below is still armed, so the caller
            // gets a Timeout result with a null location.
            Toast.makeText(this.context, this.context.getString(R.string.error_no_gps_provider), Toast.LENGTH_LONG).show();
        }

        this.timer = new Timer();
        this.timer.schedule(new TimeoutTask(), this.timeout.getMillis());
    }

    /**
     * Delivers at most one result per search, because stop clears the listener and unregisters the
     * updates afterwards.
     */
    private void notifyResult(LocationFinder.FixStatus status) {
        if (this.listener != null) {
            this.listener.onLocationResult(this.lastLocation, status);
        }

        this.stop();
    }

    // Time deltas are in milliseconds (two minutes), accuracy deltas in meters
    private boolean isBetterLocation(Location location, Location currentBestLocation) {
        // A fix more than two minutes newer always wins and one more than two minutes older always
        // loses. Otherwise, a fix 30 s newer with accuracy 50 against 20 has accuracyDelta 30, so
        // it is less accurate but not by more than 200, and it wins only if both fixes come from
        // the same provider.
        boolean betterLocation = true;
        if (currentBestLocation != null) {
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            boolean isSignificantlyNewer = timeDelta > 120000L;
            boolean isSignificantlyOlder = timeDelta < -120000L;
            boolean isNewer = timeDelta > 0L;
            if (isSignificantlyNewer) {
                betterLocation = true;
            } else if (isSignificantlyOlder) {
                betterLocation = false;
            } else {
                // The cast truncates, so a difference under one meter, such as 0.6, counts as
                // neither more nor less accurate.
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isMuchLessAccurate = accuracyDelta > 200;
                boolean isFromSameProvider = this.isSameProvider(location.getProvider(), currentBestLocation.getProvider());
                betterLocation = isMoreAccurate || isNewer && !isLessAccurate || isNewer && !isMuchLessAccurate && isFromSameProvider;
            }
        }

        return betterLocation;
    }

    private boolean isSameProvider(String provider1, String provider2) {
        // Null-tolerant equality: two null providers count as the same.
        return provider1 == null ? provider2 == null : provider1.equals(provider2);
    }

    private static class FinderTimeoutHandler extends Handler {
        /**
         * The weak reference lets a released finder be collected even while a message for it is
         * still queued.
         */
        private WeakReference<LocationFinder> finder;

        FinderTimeoutHandler(LocationFinder finder) {
            this.finder = new WeakReference<>(finder);
        }

        @Override
        public void handleMessage(Message msg) {
            LocationFinder finder = this.finder.get();
            if (finder != null) {
                finder.notifyResult(LocationFinder.FixStatus.Timeout);
            }

        }
    }

    private class LocationChangeListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            // Keeping the best fix is separate from the acceptance test below, which looks only at
            // the incoming fix; the result reports lastLocation, which can be an earlier, better
            // fix.
            if (isBetterLocation(location, lastLocation)) {
                lastLocation = location;
            }

            // Fixes without accuracy never end the search. Example: a desiredAccuracy of 20
            // accepts a 15 m fix and rejects a 25 m one, so the search continues or times out.
            if (location.hasAccuracy() && location.getAccuracy() <= (float) LocationFinder.this.desiredAccuracy) {
                // Cancelling first keeps the pending timeout from firing after this result.
                LocationFinder.this.timer.cancel();
                LocationFinder.this.notifyResult(LocationFinder.FixStatus.PositionFound);
            }

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    private class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's thread; cancel lets that thread end, and the empty message moves
            // notifyResult onto the handler's looper thread.
            LocationFinder.this.timer.cancel();
            LocationFinder.this.handler.sendEmptyMessage(0);
        }
    }

    public interface LocationCallback {
        void onLocationResult(Location location, LocationFinder.FixStatus status);
    }

    /**
     * LocationFinder itself reports only Timeout and PositionFound; FirstTime is left for callers
     * to mark a fix that exists before any search has finished.
     */
    public enum FixStatus {
        FirstTime,
        Timeout,
        PositionFound
    }
}
