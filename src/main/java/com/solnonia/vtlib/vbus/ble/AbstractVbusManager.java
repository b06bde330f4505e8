/*
 * Base class for readers that turn vehicle-bus samples into VbusData records and push them to an
 * RxJava Observer. The constructor reads the required-field set from AppPreferences and listens on
 * the default SharedPreferences, so that set is reloaded when its key changes; stop() removes the
 * listener. A subclass fills a record and hands it to processData. processData first adds
 * estimated odometer and engine hours, then checks the required fields. A record that passes is
 * stored in lastData and emitted, and a fresh record is returned; a record that fails is returned
 * unchanged so the caller can keep filling it.
 */
package com.solnonia.vtlib.vbus.ble;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import io.reactivex.Observer;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.events.ConnectionStatusEvent;
import com.solnonia.vtlib.events.VbusDataFlagEvent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.AssetStatus;
import com.solnonia.vtlib.model.impl.ConnectionStatus;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.util.VinValidator;
import com.solnonia.vtlib.vbus.connection.ConnectionErrorListener;
import com.solnonia.vtlib.vbus.connection.VehicleDataField;
import com.solnonia.vtlib.vbus.utils.GpsDistanceTracker;

import kotlin.jvm.internal.Intrinsics;

import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public abstract class AbstractVbusManager implements SharedPreferences.OnSharedPreferenceChangeListener,
        ReaderLifecycle {

    private final Context appContext;
    private final AppPreferences devicePrefs;
    private final IUserSession userSession;
    private final Handler workerHandler;
    private final IAsset selectedVehicle;
    private final String managerName;
    private final ConnectionErrorListener errorHandler;
    private final SessionManager appCache;
    private final GpsDistanceTracker distanceTracker;
    private final SharedPreferences prefs;
    private VbusData currentData;
    private final Observer<VbusData> vbusDataObserver;

    /**
     * Last valid record, or the initial empty one. It is the base for odometer estimates, the
     * odometer-change test and the VIN carried into each new record.
     */
    private VbusData lastData;

    /**
     * Set after the first valid record, so the sticky DATA_RECEIVED status is posted at most once
     * per manager.
     */
    private boolean dataReceivedNotified;

    /**
     * Cached results of getRequiredVars(), read by isDataValid and refreshed only by
     * loadRequiredVars.
     */
    private boolean requireIdentifier;
    private boolean requireFuelLevel;
    private boolean requireLatitude;
    private boolean requireLongitude;
    private boolean requireOdometer;

    public AbstractVbusManager(Context appContext, AppPreferences devicePrefs,
                               IUserSession userSession, Handler workerHandler,
                               IAsset selectedVehicle, String managerName,
                               Observer<VbusData> vbusDataObserver,
                               ConnectionErrorListener errorHandler) {
        Intrinsics.checkParameterIsNotNull(appContext, "appContext");
        Intrinsics.checkParameterIsNotNull(devicePrefs, "devicePrefs");
        Intrinsics.checkParameterIsNotNull(userSession, "userSession");
        Intrinsics.checkParameterIsNotNull(workerHandler, "workerHandler");
        Intrinsics.checkParameterIsNotNull(selectedVehicle, "selectedVehicle");
        Intrinsics.checkParameterIsNotNull(managerName, "managerName");
        Intrinsics.checkParameterIsNotNull(vbusDataObserver, "vbusDataObserver");
        Intrinsics.checkParameterIsNotNull(errorHandler, "errorHandler");
        this.appContext = appContext;
        this.devicePrefs = devicePrefs;
        this.userSession = userSession;
        this.workerHandler = workerHandler;
        this.selectedVehicle = selectedVehicle;
        this.managerName = managerName;
        this.vbusDataObserver = vbusDataObserver;
        this.errorHandler = errorHandler;
        appCache = VtApplication.Companion.getSessionManager(this.appContext);
        distanceTracker = new GpsDistanceTracker();
        // This calls the overridable getRequiredVars() while the constructor is still running. A
        // subclass override therefore runs before the subclass's own fields are assigned.
        loadRequiredVars();
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.appContext);
        Intrinsics.checkExpressionValueIsNotNull(defaultSharedPreferences, "PreferenceManager.getDef…edPreferences(appContext)");
        prefs = defaultSharedPreferences;
        // The listener stays registered until stop() is called.
        prefs.registerOnSharedPreferenceChangeListener(this);
        currentData = new VbusData();
        currentData.setManagerName(this.managerName);
        // lastData is non-null from here on, so the throwNpe guards below only fire if a subclass
        // passes null to setLastData.
        lastData = currentData.copy();
    }

    protected final Context getContext() {
        return appContext;
    }

    protected final AppPreferences getDevicePrefs() {
        return devicePrefs;
    }

    protected final Handler getWorkerHandler() {
        return workerHandler;
    }

    protected final IAsset getSelectedVehicle() {
        return selectedVehicle;
    }

    protected final String getManagerName() {
        return managerName;
    }

    protected final ConnectionErrorListener getErrorHandler() {
        return errorHandler;
    }

    protected final SessionManager getAppCache() {
        return appCache;
    }

    protected final GpsDistanceTracker getDistanceTracker() {
        return distanceTracker;
    }

    protected final void setCurrentData(VbusData vbusData) {
        Intrinsics.checkParameterIsNotNull(vbusData, "<set-?>");
        currentData = vbusData;
    }

    protected final VbusData getCurrentData() {
        return currentData;
    }

    protected final void setLastData(VbusData vbusData) {
        lastData = vbusData;
    }

    protected final VbusData getLastData() {
        return lastData;
    }

    protected final VbusData getLastVbusData() {
        return lastData;
    }

    public final Observer<? super VbusData> getObserver() {
        return vbusDataObserver;
    }

    /**
     * Subclasses may override this to change which fields isDataValid demands; the result is read
     * again whenever the preference key changes.
     */
    protected Set<VehicleDataField> getRequiredVars() {
        return devicePrefs.getRequiredVars();
    }

    @Override
    public void stop() {
        // Only the preference listener is released here; subclasses that hold other resources must
        // override this and call super.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {
        Intrinsics.checkParameterIsNotNull(sharedPref, "sharedPref");
        Intrinsics.checkParameterIsNotNull(key, "key");
        // Any other preference key is ignored, so the require flags change only when the
        // required-vars preference is written.
        if (((Intrinsics.areEqual(key,
                this.appContext.getString(R.string.preference_required_vars_key))))) {
            loadRequiredVars();
        }
    }

    protected VbusData createEmptyData() {
        VbusData vbusData = new VbusData();
        vbusData.setManagerName(managerName);
        if (this.lastData == null) {
            Intrinsics.throwNpe();
        }
        // The new record keeps the last valid VIN, so a reader that sends the VIN only once still
        // produces identified records.
        vbusData.setVin(this.lastData.getVin());
        return vbusData;
    }

    private final void loadRequiredVars() {
        Set<VehicleDataField> requiredVars = this.getRequiredVars();
        // Each flag is derived from the same set through VehicleDataField.Companion helpers, so
        // all five change together.
        this.requireIdentifier = VehicleDataField.Companion.isVinRequired(requiredVars);
        this.requireFuelLevel = VehicleDataField.Companion.isFuelLevelRequired(requiredVars);
        this.requireLatitude = VehicleDataField.Companion.isLatitudeRequired(requiredVars);
        this.requireLongitude = VehicleDataField.Companion.isLongitudeRequired(requiredVars);
        this.requireOdometer = VehicleDataField.Companion.isOdometerRequired(requiredVars);
    }

    public final boolean isDataValid(VbusData vbusData) {
        Intrinsics.checkParameterIsNotNull(vbusData, "vbusData");
        boolean valid;
        // A record fails as soon as any required field is missing. The VIN counts as missing when
        // it is null or empty. For example, with requireOdometer set and getOdometer() null, valid
        // is false even when every other field is present.
        if (requireIdentifier && TextUtils.isEmpty(vbusData.getVin()) ||
                requireLatitude && vbusData.getLatitude() == null ||
                requireLongitude && vbusData.getLongitude() == null ||
                requireOdometer && vbusData.getOdometer() == null ||
                requireFuelLevel && vbusData.getFuelLevel() == null) {
            valid = false;
        } else {
            valid = true;
        }
        // The flag event is built and posted only when something subscribes to VbusDataFlagEvent.
        if (org.greenrobot.eventbus.EventBus.getDefault().hasSubscriberForEvent(VbusDataFlagEvent.class)) {
            org.greenrobot.eventbus.EventBus.getDefault().post(new VbusDataFlagEvent(vbusData, valid));
        }
        return valid;
    }

    public final VbusData processData(VbusData vbusData) {
        Intrinsics.checkParameterIsNotNull(vbusData, "vbusData");
        // This must run before isDataValid. It blanks a bad VIN and supplies estimated values, and
        // both of those affect the check.
        fillMissingFields(vbusData);
        if (isDataValid(vbusData)) {
            if (!dataReceivedNotified) {
                org.greenrobot.eventbus.EventBus.getDefault().postSticky(new ConnectionStatusEvent(ConnectionStatus.DATA_RECEIVED));
                dataReceivedNotified = true;
            }
            Double newOdometer = vbusData.getOdometer();
            if (lastData == null) {
                Intrinsics.throwNpe();
            }
            // The Double values are compared with equals. Any change, including one caused by an
            // estimate, restarts the GPS distance tracker at the current location. With an
            // estimated odometer, last 1000.0 and a tracked distance of 2.5, the new value 1002.5
            // differs, so the tracker restarts and the next estimate counts only distance from
            // this point.
            if (!Intrinsics.areEqual(newOdometer, lastData.getOdometer())) {
                distanceTracker.reset(appCache.getCurrentLocation());
            }
            lastData = vbusData.copy();
            this.getObserver().onNext(vbusData);
            // After emitting, the caller gets a fresh record with the same manager name and VIN.
            // On failure the same object is returned.
            vbusData = createEmptyData();
        }
        return vbusData;
    }

    protected final void fillMissingFields(VbusData vbusData) {
        Intrinsics.checkParameterIsNotNull(vbusData, "vbusData");
        // A VIN that VinValidator rejects becomes the empty string, so it fails the check when
        // requireIdentifier is set.
        if (!VinValidator.INSTANCE.isValidVin(vbusData.getVin())) {
            vbusData.setVin("");
        }
        IAsset asset = appCache.getCurrentAsset();
        // fillMissingFields requires SessionManager to have a current asset; without one it throws
        // a NullPointerException.
        if (asset == null) {
            Intrinsics.throwNpe();
        }
        // For assets marked as estimated, the computed odometer replaces whatever the reader
        // parsed, and the timestamp is set to now.
        if (asset.isOdometerEstimated()) {
            vbusData.setOdometer(estimateOdometer());
            vbusData.setOdometerTimestamp(DateTime.now());
        }
        IAsset currentAsset = appCache.getCurrentAsset();
        if (currentAsset == null) {
            Intrinsics.throwNpe();
        }
        if (currentAsset.isEngineHoursEstimated()) {
            // The same instant is used both for the elapsed-time estimate and for the timestamp.
            DateTime now = DateTime.now();
            Intrinsics.checkExpressionValueIsNotNull(now, "instant");
            vbusData.setEngineHours(estimateEngineHours(now));
            vbusData.setEngineHoursTimestamp(now);
        }
    }

    /**
     * Estimates the odometer as the last known odometer plus the GPS distance the tracker has
     * covered since its last reset.
     */
    private final double estimateOdometer() {
        if (lastData == null) {
            Intrinsics.throwNpe();
        }
        Double odometer = lastData.getOdometer();
        double gpsDistance = distanceTracker.getDistance(appCache.getCurrentLocation());
        // With no last odometer, the asset status total is used and stored in lastData, so later
        // calls add to it instead of asking again.
        if (odometer == null) {
            AssetStatus status = appCache.getAssetStatus(selectedVehicle.getAssetId());
            if (status == null) {
                // With no asset status, the estimate is based on 0.0, and nothing is stored, so
                // the status is consulted again next time.
                odometer = 0.0;
            } else {
                odometer = status.getTotalOdometerKm();
                if (lastData == null) {
                    Intrinsics.throwNpe();
                }
                lastData.setOdometer(odometer);
            }
        }
        return odometer + gpsDistance;
    }

    /**
     * Estimates engine hours as the status total, converted to hours, plus the time since the
     * status event while the vehicle is powered on.
     */
    private final double estimateEngineHours(DateTime time) {
        AssetStatus status = appCache.getAssetStatus(selectedVehicle.getAssetId());
        Double hours;
        DateTime lastTime;
        if (status == null) {
            // With no status yet, a refresh is requested and the estimate is 0.01 hours. Because
            // lastTime equals time, the elapsed part is zero.
            hours = 0.01;
            appCache.refreshAssetStatus();
            lastTime = time;
        } else {
            lastTime = status.getEventTime();
            // Milliseconds to hours.
            hours = status.getTotalEngineHours().getMillis() / 3600000.0;
            // A total of exactly zero hours is also reported as 0.01.
            if (Intrinsics.areEqual(hours, 0.0)) {
                hours = 0.01;
            }
        }
        // For example, a total of 3,600,000 ms gives 1.0 h; an event 30 minutes before time adds
        // 0.5, giving 1.5 when powered on.
        double elapsedHours = new Duration(lastTime, time).getMillis()
                / 3600000.0;
        // When powered off, only the stored total is returned, without the elapsed time.
        return appCache.isPoweredOn() ? hours + elapsedHours : hours;
    }
}
