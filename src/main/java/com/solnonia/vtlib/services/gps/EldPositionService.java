/*
 * Turns mobile-device location fixes and vehicle-bus readings into recorded GPS positions,
 * position malfunction checks and clock-drift checks for the current vehicle asset. Both inputs
 * feed gpsFixSubject. Its pipeline records each fix, resets the odometer baseline, clears open
 * position malfunctions and feeds the border-crossing processor. Every vehicle-bus reading also
 * feeds vbusDataSubject. That pipeline tests for an invalid position and, once a fix exists,
 * records that fix with the distance driven since it. The asset's configured source and the source
 * of the last fix decide which input is accepted. onStart must run first, because it seeds
 * vbusData and creates both subscriptions.
 */
package com.solnonia.vtlib.services.gps;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.subjects.PublishSubject;

import com.solnonia.model.IAsset;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.GpsSource;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.compliance_tests.PositionMalfunctionTest;
import com.solnonia.vtlib.compliance_tests.TimeMalfunctionTest;
import com.solnonia.vtlib.events.malfunction.MalfunctionClearEvent;
import com.solnonia.vtlib.events.VbusDataEvent;
import com.solnonia.vtlib.crashreports.CrashLogger;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.EldMalfunction;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.permission.Permission;
import com.solnonia.vtlib.permission.PermissionManager;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.MalfunctionTable;
import com.solnonia.vtlib.services.PreferenceAwareService;
import com.solnonia.vtlib.util.DeviceFeatureUtils;
import com.solnonia.vtlib.util.VbusDataProcessor;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * This class is responsible for tracking and recording the vehicle's current position.
 */
public final class EldPositionService extends PreferenceAwareService {
    private final LocationListener locationListener;
    private final LocationManager locationManager;
    /**
     * Disposable of the fix pipeline; it is null while the pipeline is not subscribed.
     */
    private Disposable locationSubscription;
    private Disposable positionSubscription;
    /**
     * Latest vehicle-bus reading. onStart seeds it from the sticky event and each VbusDataEvent
     * replaces it; both pipelines read it.
     */
    private VbusData vbusData;
    private final PublishSubject<GpsFix> gpsFixSubject;
    private final PublishSubject<VbusData> vbusDataSubject;
    private final VbusDataProcessor borderCrossingUtil;
    private final SessionManager applicationState;
    /**
     * Last fix that went through the fix pipeline. It stays null until the first fix, and the
     * vehicle-bus pipeline records no position before then.
     */
    private GpsFix gpsFix;
    /**
     * Odometer reading at the last fix, or NaN when unknown. The vehicle-bus pipeline subtracts it
     * to get the distance since that fix.
     */
    private double initialOdometer;
    /**
     * Start of the interval the invalid-position test measures: the timestamp of the last fix, or
     * a reading's start time when none has been set.
     */
    private DateTime vbusStartTime;
    private final MalfunctionTable eldMalfunctionDbHelper;
    private Duration gpsInvalidPositionDailyTimeLimit;
    private Duration gpsCallbackFrequency;
    private Duration malfunctionThresholdForDeviceClockDrift;
    private double milesLimit;
    /**
     * Result of the latest PositionMalfunctionTest, passed along with each recorded position.
     */
    private boolean violationDetected;
    /**
     * Source configured on the current asset; EITHER_DEVICE when there is no asset or it has no
     * source.
     */
    private GpsSource assetGpsSource;
    private final String tag = EldPositionService.class.getSimpleName();
    /**
     * Source of the last accepted fix; null means none is committed, so under EITHER_DEVICE both
     * sources are accepted. The worker looper, the timeout timer and the lifecycle callbacks all
     * write it, hence volatile.
     */
    private volatile GpsSource currentGpsSource;
    private final Duration gpsCallbackFrequencyDebug = Duration.standardSeconds(0);
    private final Duration gpsInvalidPositionDailyLimitDebug = Duration.standardMinutes(2);
    private final Duration gpsCallbackFrequencyDefault = Duration.standardSeconds(30); // 30 seconds
    private final Duration gpsFaultMinutesUntilMalfunction = Duration.standardMinutes(60); // 60 minutes
    /**
     * Five miles expressed in kilometres: 5 × 1.609344 = 8.04672.
     */
    private final double fiveMilesInKm = 8.04672;
    private final Duration malfunctionThresholdDefault = Duration.standardMinutes(10); // 10 minutes
    /**
     * Under EITHER_DEVICE, if no fix arrives for this long, currentGpsSource is cleared so the
     * other source can take over.
     */
    private final Duration currentGpsTimeoutLimit = Duration.standardMinutes(3); // 3 minutes
    private Disposable gpsTimeoutSubscription;

    public EldPositionService(SessionManager applicationState,
                              Context context,
                              Handler workerHandler,
                              IUserSession userSession,
                              MalfunctionTable eldMalfunctionDbHelper,
                              AppPreferences devicePrefs,
                              SharedPreferences sharedPrefs,
                              LocationManager locationManager,
                              VbusDataProcessor borderCrossingUtil) {
        super(context, workerHandler, userSession, devicePrefs, sharedPrefs);
        this.applicationState = applicationState;
        this.eldMalfunctionDbHelper = eldMalfunctionDbHelper;
        this.borderCrossingUtil = borderCrossingUtil;
        this.locationManager = locationManager;
        gpsFixSubject = PublishSubject.create();
        vbusDataSubject = PublishSubject.create();
        // NaN marks "no baseline yet"; checkInvalidPosition replaces it with the first usable
        // odometer reading.
        initialOdometer = Double.NaN;
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location loc) {
                // Ignore fixes less accurate than half a mile
                if (shouldUseMobileGpsSource() && loc.getAccuracy() < 1609.344 / 2) {
                    GpsFix gpsFix = new GpsFix(loc.getLatitude(), loc.getLongitude(), GpsSource.MOBILE_DEVICE,
                            new DateTime(loc.getTime()));
                    gpsFixSubject.onNext(gpsFix);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String s) {
            }

            @Override
            public void onProviderDisabled(String s) {
            }
        };

        IAsset asset = applicationState.getAsset();
        GpsSource source = asset != null ? asset.getGpsSource() : null;
        assetGpsSource = source != null ? source : GpsSource.EITHER_DEVICE;
    }

    @Override
    public void onStart() {
        // Must precede startLocationUpdates, which reads gpsCallbackFrequency as the requested
        // update interval.
        applyFrequencies(getDevicePrefs().isDebugMode());

        VbusDataEvent event = EventBus.getDefault().getStickyEvent(VbusDataEvent.class);
        // Seeded before subscribing, since both pipelines dereference vbusData on their first
        // item.
        vbusData = event.getVbusData();

        subscribeToGpsFixes();
        subscribeToVbusData();

        if (shouldUseMobileGpsSource()) {
            startLocationUpdates();
        }

        EventBus.getDefault().register(this);

        if (getDevicePrefs().isDebugMode()) {
            Toast.makeText(getContext(), "ELDPosition Service Started", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onStop() {
        stopLocationUpdates();

        EventBus.getDefault().unregister(this);
        disposeGpsFixSubscription();
        disposeVbusSubscription();
        cancelGpsTimeout();
        // Cleared so the next start accepts either source again under EITHER_DEVICE.
        currentGpsSource = null;

        if (getDevicePrefs().isDebugMode()) {
            Toast.makeText(getContext(), "ELDPosition Service Stopped", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Debug mode asks for updates as fast as possible (0 s) and raises a position malfunction
     * after 2 minutes; otherwise 30 s and 60 minutes. The clock-drift threshold and distance limit
     * are the same in both modes. A new interval reaches the location manager only when
     * startLocationUpdates next runs.
     */
    private void applyFrequencies(boolean isDebug) {
        if (isDebug) {
            gpsCallbackFrequency = gpsCallbackFrequencyDebug;
            gpsInvalidPositionDailyTimeLimit = gpsInvalidPositionDailyLimitDebug;
        } else {
            gpsCallbackFrequency = gpsCallbackFrequencyDefault;
            gpsInvalidPositionDailyTimeLimit = gpsFaultMinutesUntilMalfunction;
        }
        malfunctionThresholdForDeviceClockDrift = malfunctionThresholdDefault;

        milesLimit = fiveMilesInKm;
    }

    private void startLocationUpdates() {
        // Without GPS hardware or location permission nothing is registered and no mobile fixes
        // arrive.
        if (DeviceFeatureUtils.INSTANCE.hasGps(getContext()) &&
                PermissionManager.hasPermission(getContext(), Permission.Location)) {
            //noinspection MissingPermission
            Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // The last known location is pushed at once, so a fix exists without waiting for the
            // first callback.
            if (loc != null) {
                GpsFix gpsFix = new GpsFix(loc.getLatitude(), loc.getLongitude(), GpsSource.MOBILE_DEVICE,
                        new DateTime(loc.getTime()));
                gpsFixSubject.onNext(gpsFix);
            }

            //noinspection MissingPermission
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    gpsCallbackFrequency.getMillis(),
                    0,
                    locationListener,
                    getWorkerHandler().getLooper());
        }
    }

    private void stopLocationUpdates() {
        if (PermissionManager.hasPermission(getContext(), Permission.Location)) {
            //noinspection MissingPermission
            locationManager.removeUpdates(locationListener);
        }
    }

    @Subscribe
    public void onEvent(VbusDataEvent event) {
        // Every event reaches vbusDataSubject; a VBUS fix is emitted only when that source is
        // allowed, the reading is complete and its position differs from the previous one. For
        // example, two readings both at 45.0, -75.0 produce one fix, but both readings go through
        // the vehicle-bus pipeline.
        VbusData previousVbusData = vbusData;
        vbusData = event.getVbusData();
        // Only emit a vbus fix when the reported position differs from the previous one
        if (shouldUseVbusGps() && VbusCompleteFilter.INSTANCE.isComplete(vbusData) &&
                (previousVbusData.getLatitude() == null ||
                        previousVbusData.getLatitude().doubleValue() != vbusData.getLatitude().doubleValue() ||
                        previousVbusData.getLongitude() == null ||
                        previousVbusData.getLongitude().doubleValue() != vbusData.getLongitude().doubleValue())) {
            GpsFix gpsFix = new GpsFix(vbusData.getLatitude(), vbusData.getLongitude(),
                    GpsSource.VBUS_DEVICE, vbusData.getTimestamp());
            gpsFixSubject.onNext(gpsFix);
        }
        vbusDataSubject.onNext(vbusData);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        // Toggling debug mode reapplies the intervals and limits at once.
        if (key.equals(getContext().getResources().getString(R.string.preference_is_debug_mode_key))) {
            applyFrequencies(sharedPreferences.getBoolean(key, false));
        }
    }

    @Override
    public void onUserPreferenceChanged(String key) {
        super.onUserPreferenceChanged(key);
        // A different vehicle asset may use a different source. Updates are stopped and the
        // committed source is cleared, and mobile updates are restarted only if the new asset
        // allows them.
        if (key.equals(getContext().getResources().getString(R.string.key_prefs_vehicle_asset_id))) {
            stopLocationUpdates();
            currentGpsSource = null;
            IAsset asset = applicationState.getAsset();
            GpsSource source = asset != null ? asset.getGpsSource() : null;
            assetGpsSource = source != null ? source : GpsSource.EITHER_DEVICE;
            if (shouldUseMobileGpsSource()) {
                startLocationUpdates();
            }
        }
    }

    /**
     * Steps run in order on the worker looper. The timeout is cancelled first, and it is restarted
     * last so the three-minute window counts from the end of processing. The baseline is reset
     * before recording, so the next vehicle-bus distances measure from this fix.
     */
    private void subscribeToGpsFixes() {
        disposeGpsFixSubscription();

        locationSubscription = gpsFixSubject
                .observeOn(AndroidSchedulers.from(getWorkerHandler().getLooper()))
                .doOnNext(new Consumer<GpsFix>() {
                    @Override
                    public final void accept(GpsFix gpsFix) {
                        if (assetGpsSource.equals(GpsSource.EITHER_DEVICE)) {
                            cancelGpsTimeout();
                        }
                    }
                })
                .doOnNext(new Consumer<GpsFix>() {
                    @Override
                    public final void accept(GpsFix gpsFix) {
                        checkClockDrift(gpsFix);
                    }
                })
                .doOnNext(new Consumer<GpsFix>() {
                    @Override
                    public final void accept(GpsFix gpsFix) {
                        // An unknown odometer resets the baseline to NaN, so the next reading with
                        // an odometer becomes the baseline.
                        initialOdometer = vbusData.getOdometer() != null ? vbusData.getOdometer() : Double.NaN;
                        vbusStartTime = gpsFix.getFixTimestamp();
                        // Distance is 0 and no violation is passed, because the position is
                        // recorded at the fix itself.
                        AddressResolver resolver = new AddressResolver(gpsFix, 0.0, false);
                        applicationState.recordGpsPosition(resolver);
                    }
                })
                .doOnNext(new Consumer<GpsFix>() {
                    @Override
                    public final void accept(GpsFix gpsFix) {
                        EldPositionService.this.gpsFix = gpsFix;
                        // Committing the source here makes shouldUseMobileGpsSource and
                        // shouldUseVbusGps reject the other source under EITHER_DEVICE until the
                        // timeout clears it.
                        currentGpsSource = gpsFix.getSource();
                        GpsSource source = currentGpsSource;
                        CrashLogger.logMessage(tag, "switching to gpsSource: " + (source != null ? source.name() : null));
                    }
                })
                .doOnNext(new Consumer<GpsFix>() {
                    @Override
                    public final void accept(GpsFix gpsFix) {
                        recordPositionMalfunctionsNow();
                    }
                })
                .doOnNext(new Consumer<GpsFix>() {
                    @Override
                    public final void accept(GpsFix gpsFix) {
                        borderCrossingUtil.onVbusLocation(vbusData, gpsFix.getLatitude(), gpsFix.getLongitude());
                    }
                })
                .doOnNext(new Consumer<GpsFix>() {
                    @Override
                    public final void accept(GpsFix gpsFix) {
                        if (assetGpsSource.equals(GpsSource.EITHER_DEVICE)) {
                            startGpsTimeout();
                        }
                    }
                })
                .subscribe();
    }

    private void disposeGpsFixSubscription() {
        if (locationSubscription != null) {
            locationSubscription.dispose();
        }
        locationSubscription = null;
    }

    /**
     * A valid fix has arrived, so every open position malfunction (MalPos) of the current asset is
     * cleared; nothing happens when no asset id is stored.
     */
    private void recordPositionMalfunctionsNow() {
        Long vehicleAssetId = getDevicePrefs().getVehicleAssetId();
        if (vehicleAssetId != null) {
            for (final EldMalfunction mf : eldMalfunctionDbHelper.listOpenByTypes(vehicleAssetId,
                    new EventType[]{EventType.MalPos})) {
                new MalfunctionClearEvent(getUserSession(), vbusData, mf, DateTime.now()).recordEvent();
            }
        }
    }

    /**
     * Compares the fix's own timestamp with the time it was received, against the ten-minute drift
     * threshold.
     */
    private void checkClockDrift(GpsFix gpsFix) {
        new TimeMalfunctionTest(getUserSession(),
                eldMalfunctionDbHelper,
                getDevicePrefs(),
                gpsFix.getFixTimestamp(),
                gpsFix.getReceivedAt(),
                malfunctionThresholdForDeviceClockDrift).recordIfNeeded();
    }

    /**
     * Only readings with an odometer pass VbusSpeedFilter, so the subtractions below never see a
     * null odometer. The invalid-position test runs for every such reading, even before any fix.
     * Positions are recorded only once a fix exists.
     */
    private void subscribeToVbusData() {
        disposeVbusSubscription();

        positionSubscription = vbusDataSubject
                .observeOn(AndroidSchedulers.from(getWorkerHandler().getLooper()))
                .filter(VbusSpeedFilter.INSTANCE)
                .doOnNext(new Consumer<VbusData>() {
                    @Override
                    public final void accept(final VbusData vbusData) {
                        checkInvalidPosition(vbusData);
                    }
                })
                .filter(new Predicate<VbusData>() {
                    @Override
                    public final boolean test(VbusData vbusData) {
                        return gpsFix != null;
                    }
                })
                .doOnNext(new Consumer<VbusData>() {
                    @Override
                    public final void accept(final VbusData vbusData) {
                        // checkInvalidPosition runs earlier on the same looper and fills a NaN
                        // baseline, so this is a real distance; for example, a baseline of 1200.0
                        // and a reading of 1203.5 give 3.5.
                        double miles = vbusData.getOdometer() - initialOdometer;
                        AddressResolver resolver = new AddressResolver(gpsFix, miles, violationDetected);
                        applicationState.recordGpsPosition(resolver);
                    }
                })
                .subscribe();
    }

    private void disposeVbusSubscription() {
        if (positionSubscription != null) {
            positionSubscription.dispose();
        }
        positionSubscription = null;
    }

    /**
     * With no baseline (no fix yet, or a fix taken while the odometer was unknown), this reading
     * becomes the baseline and the distance is 0.
     */
    private void checkInvalidPosition(VbusData vbusData) {
        if (Double.isNaN(initialOdometer)) {
            initialOdometer = vbusData.getOdometer();
            if (vbusStartTime == null) {
                vbusStartTime = vbusData.getStartTime();
            }
        }
        double miles = vbusData.getOdometer() - initialOdometer;
        // The test compares the distance against the five-mile limit and the time since
        // vbusStartTime against the daily limit; the returned flag is kept for the next recorded
        // position.
        violationDetected = new PositionMalfunctionTest(getUserSession(),
                milesLimit,
                gpsInvalidPositionDailyTimeLimit,
                miles,
                vbusStartTime,
                eldMalfunctionDbHelper,
                getDevicePrefs()).recordIfNeeded();
    }

    /**
     * MOBILE_DEVICE assets always allow it. EITHER_DEVICE assets allow it only while no source is
     * committed or the committed one is mobile; for example, after a VBUS fix, mobile fixes are
     * ignored until the timeout fires.
     */
    private boolean shouldUseMobileGpsSource() {
        GpsSource current = currentGpsSource;
        return assetGpsSource.equals(GpsSource.MOBILE_DEVICE) ||
                assetGpsSource.equals(GpsSource.EITHER_DEVICE) &&
                        (current == null || current.equals(GpsSource.MOBILE_DEVICE));
    }

    /**
     * Mirror of shouldUseMobileGpsSource for vehicle-bus fixes.
     */
    private boolean shouldUseVbusGps() {
        GpsSource current = currentGpsSource;
        return assetGpsSource.equals(GpsSource.VBUS_DEVICE) ||
                assetGpsSource.equals(GpsSource.EITHER_DEVICE) &&
                        (current == null || current.equals(GpsSource.VBUS_DEVICE));
    }

    private void startGpsTimeout() {
        cancelGpsTimeout();
        // Observable.timer emits once after three minutes on RxJava's computation scheduler; it
        // then clears currentGpsSource, so under EITHER_DEVICE either source is accepted again.
        gpsTimeoutSubscription = Observable.timer(currentGpsTimeoutLimit.getMillis(), TimeUnit.MILLISECONDS)
                .doOnNext(new Consumer<Long>() {
                    @Override
                    public final void accept(Long aLong) {
                        GpsSource source = currentGpsSource;
                        CrashLogger.logMessage(tag, "current GPS Source lost: "
                                + (source != null ? source.name() : null));
                        currentGpsSource = null;
                    }
                }).subscribe();
    }

    private void cancelGpsTimeout() {
        if (gpsTimeoutSubscription != null) {
            gpsTimeoutSubscription.dispose();
        }
    }
}
