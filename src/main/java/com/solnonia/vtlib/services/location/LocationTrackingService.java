/*
 * Runs a repeating location cycle. Each cycle starts a LocationFinder search, and its single
 * result becomes a Fact, enriched with optional acceleration, battery, geocoded address, vehicle
 * bus and driver-hours fields, stored as the last fix and posted to listeners on the main thread.
 * After each result the finder and recorder stop, and a Timer waits the duration from the
 * DurationProvider; its task posts to a Handler that starts the next search. Preference changes
 * update the flags and the finder as they arrive. onStart must run first, since it obtains the
 * finder that every later step uses.
 */
package com.solnonia.vtlib.services.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.solnonia.enummap.HosExceptionRules;
import com.solnonia.format.TimeUtils;
import com.solnonia.model.IDriverDaily;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.events.VbusDataEvent;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.Fact;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.sensors.GForceMonitor;
import com.solnonia.vtlib.services.PreferenceAwareService;
import com.solnonia.vtlib.services.VtService;
import com.solnonia.vtlib.services.service_violation.ResetWindow;
import com.solnonia.vtlib.util.AppUtil;
import com.solnonia.vtlib.util.VersionLogger;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;

public class LocationTrackingService extends PreferenceAwareService implements LocationFinder.LocationCallback {

    private static final String TAG = LocationTrackingService.class.getSimpleName();

    private LocationFinder locationFinder;
    private Timer timer;
    private Duration updateInterval;
    /**
     * Never null: it starts as a FirstTime placeholder with no location or fact and is replaced
     * after each result.
     */
    private LocationFix lastFix;
    private LocationTrackingService.LocationTimeoutHandler handler;
    private VtService vtService;
    private boolean includeAcceleration;
    private boolean includeBatteryLevel;
    private boolean includeGeocodedLocation;
    private boolean showDriverLogs;
    /**
     * Copy-on-write, so the main-thread delivery loop iterates a snapshot while listeners are
     * added or removed from other threads.
     */
    private CopyOnWriteArraySet<LocationFixListener> listeners;
    private boolean useVbus;
    /**
     * Decides the pause between a result and the next search; here it is a fixed provider set to
     * updateInterval.
     */
    private DurationProvider durationProvider;
    private GForceMonitor accelerationRecorder;
    private String deviceType;

    public LocationTrackingService(Context context, Handler handler, IUserSession userSession, AppPreferences appPreferences, SharedPreferences sharedPreferences) {
        super(context, handler, userSession, appPreferences, sharedPreferences);
        this.listeners = new CopyOnWriteArraySet<>();
        this.timer = new Timer();
        this.lastFix = new LocationFix(null, LocationFinder.FixStatus.FirstTime, null);
        // This Handler binds to the constructing thread's looper, so each next search is started
        // on that thread.
        this.handler = new LocationTrackingService.LocationTimeoutHandler(this);

        AppUtil.instance.enableStrictMode();

        this.includeAcceleration = getUserPreferenceUtil().isIncludeAccelerationData();
        this.includeBatteryLevel = getUserPreferenceUtil().isIncludeBatteryLevelData();
        this.includeGeocodedLocation = getUserPreferenceUtil().isIncludeGeocodedLocationData();
        this.showDriverLogs = getUserPreferenceUtil().isShowDriverLogs();
        this.useVbus = getDevicePrefs().isVbusEnabled();
        // The preference is read as whole seconds; for example, 60 gives a one-minute pause
        // between fixes.
        this.updateInterval = org.joda.time.Duration.standardSeconds(getUserPreferenceUtil().getGpsUpdateInterval());
        this.durationProvider = new FixedDurationProvider();
        this.durationProvider.setDuration(this.updateInterval);
        this.accelerationRecorder = new GForceMonitor(this.getContext());
        this.deviceType = getUserPreferenceUtil().getDeviceType();
    }

    public void setVtService(VtService vtService) {
        this.vtService = vtService;
    }

    // How VtService drives tracking: running, start and stop
    public boolean isTracking() {
        return isRunning();
    }

    public void startTracking() {
        start();
    }

    public void destroy() {
        stop();
    }

    @Override
    protected void onStart() {
        LocationManager locationManager = (LocationManager)this.getContext().getSystemService(Context.LOCATION_SERVICE);
        // getInstance returns the live finder if one exists, in which case the lock timeout and
        // accuracy passed here are ignored.
        this.locationFinder = LocationFinder.getInstance(this.getContext(), locationManager, org.joda.time.Duration.standardSeconds(getUserPreferenceUtil().getGpsLockTimeout()), getUserPreferenceUtil().getGpsDesiredAccuracy());
        // The first search starts on the worker thread rather than inside onStart.
        this.getWorkerHandler().post(() -> restartTracking());

        if (getDevicePrefs().isServiceToastsEnabled()) {
            Toast.makeText(this.getContext(), this.getContext().getString(com.solnonia.vtlib.R.string.tracking_service_started), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    protected void onStop() {
        this.timer.cancel();
        // release also clears the singleton, so the next onStart builds a finder from the current
        // preferences.
        this.locationFinder.release();
        this.stopTracking();
        // Listeners are dropped, so they must register again after a restart.
        this.listeners.clear();
        if (getDevicePrefs().isServiceToastsEnabled()) {
            Toast.makeText(this.getContext(), this.getContext().getString(R.string.tracking_service_stopped), Toast.LENGTH_LONG).show();
        }

    }

    private void setDesiredAccuracy(int accuracy) {
        this.locationFinder.setDesiredAccuracy(accuracy);
    }

    private void setLockTimeout(org.joda.time.Duration timeout) {
        // The finder restarts its current search at once with the new timeout.
        this.locationFinder.setTimeout(timeout);
    }

    private void setUpdateInterval(org.joda.time.Duration updateInterval) {
        // Equal durations are ignored, so saving the same value again does not restart a search.
        if (!this.updateInterval.equals(updateInterval)) {
            this.updateInterval = updateInterval;
            this.durationProvider.setDuration(updateInterval);
            // The pending wait is cancelled and a search begins immediately; the new interval then
            // applies after that search's result.
            this.timer.cancel();
            this.restartTracking();
        }

    }

    private void setAccelerationEnabled(boolean enable) {
        // Turning this off does not stop the recorder now; stopTracking stops it after the current
        // search, and restartTracking then no longer starts it.
        this.includeAcceleration = enable;
        if (enable) {
            this.accelerationRecorder.start();
        }

    }

    private void restartTracking() {
        if (this.includeAcceleration) {
            this.accelerationRecorder.start();
        }

        this.locationFinder.start(this);
    }

    private void stopTracking() {
        // Called at the top of every result, so the recorder and the finder stay idle during the
        // wait between searches.
        this.timer.cancel();
        this.accelerationRecorder.stop();
        this.locationFinder.stop();
    }

    private void scheduleTimeout(Location lastLocation) {
        // lastLocation is null after a timeout without fixes; the fixed provider ignores it.
        org.joda.time.Duration duration = this.durationProvider.getDuration(lastLocation);
        // A new Timer is needed each cycle because the previous one has been cancelled and cannot
        // schedule again.
        this.timer = new Timer();
        this.timer.schedule(new ScheduleTimeoutTask(), duration.getMillis());
    }

    @Override
    public void onLocationResult(Location lastLocation, LocationFinder.FixStatus status) {
        // The finder is stopped here and again by notifyResult after this callback returns;
        // recording and updates stay off until the next search.
        this.stopTracking();
        Fact fact;
        // Only PositionFound uses the location. A Timeout produces a fact at 0,0 with zero
        // altitude, speed and bearing, timestamped now and flagged GpsTimeOut, even when the
        // finder held a less accurate fix.
        if (status == LocationFinder.FixStatus.PositionFound) {
            fact = new Fact(getUserPreferenceUtil().getUsername(), this.deviceType, lastLocation.getLongitude(), lastLocation.getLatitude(), lastLocation.getAltitude(), lastLocation.getSpeed(), lastLocation.getBearing(), new DateTime(lastLocation.getTime()));
            fact.putField("accuracy", String.valueOf(lastLocation.getAccuracy()));
        } else {
            fact = new Fact(getUserPreferenceUtil().getUsername(), this.deviceType, 0.0D, 0.0D, 0.0D, 0.0F, 0.0F, DateTime.now());
            fact.putField("GpsTimeOut", "true");
        }

        if (this.includeAcceleration) {
            // Read after stopTracking has stopped the recorder for this cycle.
            fact.addFields(this.accelerationRecorder.getReport());
        }

        if (this.includeBatteryLevel) {
            // Locale.US keeps the decimal separator a period whatever the device locale; for
            // example, 0.8734 becomes "0.87".
            fact.putField("BatteryLevel", String.format(Locale.US, "%.2f", this.vtService.getBatteryLevel()));
        }

        if (this.includeGeocodedLocation) {
            // Geocoder.getFromLocation blocks the calling thread, and it reads the fact's
            // coordinates, so timeout facts are looked up at 0,0.
            Geocoder geocoder = new Geocoder(this.getContext(), Locale.getDefault());
            LatLng latLng = fact.getLatLng();

            try {
                List<Address> addressList = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                if (addressList != null && addressList.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    Address address = addressList.get(0);

                    // getMaxAddressLineIndex is inclusive, hence <=, and it is -1 when there are
                    // no lines, which leaves an empty address; for example, two lines are joined
                    // as "line0, line1".
                    for(int i = 0; i <= address.getMaxAddressLineIndex(); ++i) {
                        sb.append(i > 0 ? ", " : "");
                        sb.append(address.getAddressLine(i));
                    }

                    fact.putField("__state", address.getAdminArea());
                    fact.putField("__address", sb.toString());
                }
            } catch (IOException e) {
                // A failed lookup is only logged; the fact still goes out without address fields.
                Log.e(TAG, "Geocoding Location Error", e);
            }
        }

        if (this.useVbus) {
            // The latest vehicle bus data comes from the sticky event that EventBus keeps, and its
            // value is added only when present.
            VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataEvent.class).getVbusData();
            if (vbusData.getFactValue() != null) {
                fact.putField(VbusData.Companion.getFactValueKey(), vbusData.getFactValue().toString());
            }
        }

        if (this.showDriverLogs) {
            // The spans are computed at the fact's event time, while the daily record is looked up
            // for the current time.
            org.joda.time.DateTime at = fact.getEventTime();
            IHosAlgorithm hosAlgorithm = this.getUserSession().getHosAlgorithm();
            IDriverDaily dailyAt = hosAlgorithm.getDailyAt(org.joda.time.DateTime.now());
            org.joda.time.Duration cycle = hosAlgorithm.getDriveSpan(at, dailyAt).left;
            org.joda.time.Duration shift = hosAlgorithm.getCycleSpan(at, dailyAt).left;
            org.joda.time.Duration drive = hosAlgorithm.getOnDutySpan(at, dailyAt).left;
            // Shift time is capped by the cycle, drive time by the shift
            shift = TimeUtils.instance.minDuration(cycle, shift);
            drive = TimeUtils.instance.minDuration(shift, drive);
            // Example: cycle 5h, shift 8h and drive 6h become shift 5h and drive 5h.
            fact.putField("availableCycle", TimeUtils.instance.formatDuration(cycle));
            fact.putField("availableShift", TimeUtils.instance.formatDuration(shift));
            fact.putField("availableDrive", TimeUtils.instance.formatDuration(drive));
            // The break countdown is added only when the exception rules allow a drive limit for
            // the algorithm's country and this daily record.
            if (HosExceptionRules.INSTANCE.isDriveLimitAvailable(hosAlgorithm.getCountry(), dailyAt)) {
                org.joda.time.Duration driveWindow = hosAlgorithm.getDriveWindow(at).left;
                fact.putField("hoursUntil30MinuteBreak", TimeUtils.instance.formatDuration(driveWindow));
            }

            ResetWindow resetWindow = new ResetWindow(this.getUserSession().getHosAlgorithm(), at);
            fact.putField("gainTimeWhich", resetWindow.getResetType().getLabel());
            // The pattern gives the day, a short month name, a two-digit year and a 12-hour time
            // with an AM/PM marker, in the default locale.
            fact.putField("gainTimeWhen", DateTimeFormat.forPattern("dd-MMM-yy hh:mm a").print(resetWindow.getResetTime()));
            fact.putField("gainTimeHowMuch", TimeUtils.instance.formatDuration(resetWindow.getResetDuration()));
        }

        VersionLogger.logVersionInfo(this.getContext(), fact, this.getUserSession());
        // lastFix is set before notifying because the posted delivery reads the field only when it
        // runs.
        this.lastFix = new LocationFix(lastLocation, status, fact);
        this.notifyListeners();
        // Scheduling last makes the next search wait the full interval after all enrichment,
        // including any geocoding, has finished.
        this.scheduleTimeout(lastLocation);
    }

    private void notifyListeners() {
        (new Handler(Looper.getMainLooper())).post(() -> {
            // Listeners receive lastFix as it stands when this runs on the main thread, which can
            // be a newer fix than the one that posted the delivery.
            Iterator iterator = listeners.iterator();

            while(iterator.hasNext()) {
                LocationFixListener listener = (LocationFixListener)iterator.next();
                listener.onLocationFix(lastFix);
            }

        });
    }

    @Override
    public void onUserPreferenceChanged(String key) {
        // Only the first matching key is applied and unknown keys are ignored; the battery,
        // geocoding and driver-log flags take effect with the next fact.
        Resources resources = this.getContext().getResources();
        if (key.equals(resources.getString(com.solnonia.vtlib.R.string.preference_device_type_key))) {
            this.deviceType = getUserPreferenceUtil().getDeviceType();
        } else if (key.equals(resources.getString(com.solnonia.vtlib.R.string.preference_gps_desired_accuracy_key))) {
            // Takes effect on the running search, since the finder reads its accuracy on every
            // fix.
            this.setDesiredAccuracy(getUserPreferenceUtil().getGpsDesiredAccuracy());
        } else if (key.equals(resources.getString(com.solnonia.vtlib.R.string.preference_gps_update_interval_key))) {
            this.setUpdateInterval(org.joda.time.Duration.standardSeconds(getUserPreferenceUtil().getGpsUpdateInterval()));
        } else if (key.equals(resources.getString(com.solnonia.vtlib.R.string.preference_gps_lock_timeout_key))) {
            this.setLockTimeout(org.joda.time.Duration.standardSeconds(getUserPreferenceUtil().getGpsLockTimeout()));
        } else if (key.equals(resources.getString(com.solnonia.vtlib.R.string.preference_include_acceleration_data_key))) {
            this.setAccelerationEnabled(getUserPreferenceUtil().isIncludeAccelerationData());
        } else if (key.equals(resources.getString(com.solnonia.vtlib.R.string.preference_include_battery_level_data_key))) {
            this.includeBatteryLevel = getUserPreferenceUtil().isIncludeBatteryLevelData();
        } else if (key.equals(resources.getString(com.solnonia.vtlib.R.string.preference_include_geocoded_location_data_key))) {
            this.includeGeocodedLocation = getUserPreferenceUtil().isIncludeGeocodedLocationData();
        } else if (key.equals(resources.getString(com.solnonia.vtlib.R.string.preference_show_driverlogs_key))) {
            this.showDriverLogs = getUserPreferenceUtil().isShowDriverLogs();
        }

    }

    private static class LocationTimeoutHandler extends Handler {
        /**
         * The weak reference lets a stopped service be collected while a restart message waits in
         * the queue.
         */
        private WeakReference<LocationTrackingService> serviceRef;
        LocationTimeoutHandler(LocationTrackingService service) {
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            LocationTrackingService service = (LocationTrackingService)this.serviceRef.get();
            if (service != null) {
                service.restartTracking();
            }

        }
    }

    private class ScheduleTimeoutTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer thread; the message moves restartTracking onto the handler's
            // thread.
            LocationTrackingService.this.handler.sendEmptyMessage(0);
        }
    }

    /**
     * getDuration receives the last result's location, which is null after a timeout without
     * fixes, so an implementation can vary the wait by position.
     */
    interface DurationProvider {
        void setDuration(org.joda.time.Duration duration);

        org.joda.time.Duration getDuration(Location location);
    }

    /** Fixes are posted to the listener on the main thread until it is removed or tracking stops. */
    public void addListener(LocationFixListener listener) {
        listeners.add(listener);
    }

    public void removeListener(LocationFixListener listener) {
        // Removing a listener that is not registered changes nothing.
        listeners.remove(listener);
    }

    public interface LocationFixListener {
        void onLocationFix(LocationFix fix);
    }
}
