/*
 * Builds a driver status snapshot for each dirty user session and can upload it. The figures come
 * from the session's HOS algorithm, the last known location, the sticky vehicle-bus event and the
 * stored asset. The snapshot is posted to the server on a background thread, and the same
 * durations go to the integration points publisher. publishDriverStatus holds a static lock for
 * the whole pass. postDriverStatus runs the upload through AsyncTask.execute and takes the same
 * lock, so an upload queued during a pass starts only after that pass ends, and uploads from any
 * instance never overlap.
 */
package com.solnonia.vtlib.services.driverstatus;

import android.accounts.Account;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.solnonia.enummap.HosExceptionRules;
import com.solnonia.format.TimeUtils;
import com.solnonia.hos_integration.util.IntegrationPointsPublisher;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.IDriverViolation;
import com.solnonia.model.IModel;
import com.solnonia.model.impl.TriSpan;
import com.solnonia.vtlib.api.DriverStatusApi;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.events.VbusDataEvent;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.DriverStatus;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.AssetProvider;
import com.solnonia.vtlib.services.gps.AddressResolver;
import com.solnonia.vtlib.services.service_violation.ResetWindow;
import com.solnonia.vtlib.util.AppUtil;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.ReadableInstant;

public final class DriverStatusPublisher {

    private final AppPreferences devicePrefs;
    private final AssetProvider assetDbHelper;
    private final IntegrationPointsPublisher integrationPointsPublisher;
    private final DriverStatusApi driverStatusApiRequest;
    private final Context applicationContext;

    /**
     * Static, so every publisher instance shares it; both the publishing loop and the background
     * upload synchronize on it.
     */
    private static final Object lock = new Object();
    private static final String logTag = DriverStatusPublisher.class.getSimpleName();
    public static final DriverStatusPublisher.Companion Companion = new DriverStatusPublisher.Companion((DefaultConstructorMarker) null);

    public DriverStatusPublisher(Context context, DriverStatusApi driverStatusApiRequest, AppPreferences devicePrefs, AssetProvider assetDbHelper, IntegrationPointsPublisher integrationPointsPublisher) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(driverStatusApiRequest, "driverStatusApiRequest");
        Intrinsics.checkParameterIsNotNull(devicePrefs, "devicePrefs");
        Intrinsics.checkParameterIsNotNull(assetDbHelper, "assetDbHelper");
        Intrinsics.checkParameterIsNotNull(integrationPointsPublisher, "integrationPointsPublisher");
        this.driverStatusApiRequest = driverStatusApiRequest;
        this.devicePrefs = devicePrefs;
        this.assetDbHelper = assetDbHelper;
        this.integrationPointsPublisher = integrationPointsPublisher;
        // Only the application context is kept, so an Activity passed in as context is not
        // retained by this long-lived object.
        Context appContext = context.getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(appContext, "context.applicationContext");
        this.applicationContext = appContext;
    }

    /**
     * forceUpdate is the only way posting is switched on: with false, nothing is uploaded, but
     * valid sessions still reach the integration points publisher. Sessions that are not dirty are
     * skipped entirely.
     */
    public final void publishDriverStatus(Set<? extends IUserSession> userSessions, boolean forceUpdate) {
        Intrinsics.checkParameterIsNotNull(userSessions, "userSessions");
        synchronized (Companion.getLock()) {
            // One instant is taken for the whole pass, so every session's spans, daily record and
            // reset window are computed for the same moment.
            DateTime instant = DateTime.now();

            for (IUserSession userSession : userSessions) {
                if (!userSession.isDirty()) {
                    continue;
                }
                IHosAlgorithm hosAlgorithm = userSession.getHosAlgUpdateManager().getHosAlgorithm();
                IDriverHos lastHistoryDuty = hosAlgorithm.getLastHos();
                DateTime eventTime = lastHistoryDuty.getEventTime();
                // An event time equal to epoch zero is treated as unset and replaced with the
                // current time.
                if (eventTime.isEqual((ReadableInstant) (new DateTime(0L)))) {
                    eventTime = DateTime.now();
                }

                Intrinsics.checkExpressionValueIsNotNull(instant, "instant");
                IDriverDaily driverDaily = hosAlgorithm.getDailyAt(instant);
                TriSpan cycleTriSpan = hosAlgorithm.getDriveSpan(instant, driverDaily);
                Duration availableCycle = cycleTriSpan.left;
                Duration cycleLimit = cycleTriSpan.limit;
                TriSpan shiftTriSpan = hosAlgorithm.getCycleSpan(instant, driverDaily);
                // Each narrower figure is clamped by the broader ones through minDuration. With
                // 10h left from the span from getDriveSpan and 5h left from the span from
                // getCycleSpan, availableShift is 5h. If the third span then has 8h left,
                // availableDrive is min(10h, 5h, 8h) = 5h. The limits are combined the same way.
                Duration availableShift = TimeUtils.instance.minDuration(availableCycle, shiftTriSpan.left);
                Duration shiftLimit = TimeUtils.instance.minDuration(cycleLimit, shiftTriSpan.limit);
                TriSpan driveTriSpan = hosAlgorithm.getOnDutySpan(instant, driverDaily);
                Duration availableDrive = TimeUtils.instance.minDuration(availableCycle, availableShift, driveTriSpan.left);
                Duration driveLimit = TimeUtils.instance.minDuration(cycleLimit, shiftLimit, driveTriSpan.limit);
                // Supplies the gain-time fields below: how much time is regained, when, and by
                // which reset type.
                ResetWindow resetWindow = new ResetWindow(hosAlgorithm, instant);
                IDriverViolation curViolation = lastHistoryDuty.getLastViolation();
                AddressResolver addressResolver = VtApplication.companion.getSessionManager(this.applicationContext).getLastLocation();
                // EventBus keeps the last posted VbusDataEvent. If none has been posted yet, the
                // null check throws IllegalStateException, which ends the pass for all remaining
                // sessions.
                Object event = EventBus.getDefault().getStickyEvent(VbusDataEvent.class);
                Intrinsics.checkExpressionValueIsNotNull(event, "EventBus.getDefault().ge\u2026ChangedEvent::class.java)");
                VbusData busData = ((VbusDataEvent) event).getVbusData();
                Double lastSpeed = busData.getSpeedKm();
                // The account server id comes from device-wide preferences, not from the session.
                DriverStatus.Builder driverStatusBuilder = (new DriverStatus.Builder()).setAccountServerId(this.devicePrefs.getSolnoniaAccountId()).setAvailableCycle(availableCycle).setAvailableDrive(availableDrive).setAvailableShift(availableShift);
                Intrinsics.checkExpressionValueIsNotNull(eventTime, "eventTime");
                // The next-violation text and timestamp are left null when the last duty record
                // carries no violation.
                driverStatusBuilder = driverStatusBuilder.setEventTime(eventTime).setEventType(lastHistoryDuty.getEventType()).setGainTimeHowMuch(resetWindow.getResetDuration()).setGainTimeWhen(resetWindow.getResetTime()).setGainTimeWhich(resetWindow.getResetType().getName()).setGpsSource(addressResolver.getGpsFix().getGpsSource()).setLatitude(addressResolver.getLatitude()).setLongitude(addressResolver.getLongitude()).setLocation(addressResolver.getCoordinatesText(false)).setMobileOSVersion(Build.VERSION.RELEASE).setNextViolation(curViolation == null ? null : curViolation.getStartText()).setNextViolationTimestamp(curViolation == null ? null : curViolation.getOccurredAt()).setSoftwareVersion(AppUtil.instance.getVersionName(this.applicationContext)).setUserServerId(userSession.getPreferenceUtil().getUserServerId());
                Long vehicleAssetId;
                // A stale session uses the device-wide vehicle asset id; otherwise the session's
                // own preference supplies it.
                if (userSession.isStale()) {
                    vehicleAssetId = this.devicePrefs.getVehicleAssetId();
                } else {
                    vehicleAssetId = userSession.getPreferenceUtil().getAssetId();
                }
                IAsset asset = vehicleAssetId == null ? null : (IAsset) this.assetDbHelper.getById(vehicleAssetId);
                // Starts from the caller's flag; the asset check below can only turn it off.
                boolean postStatus = forceUpdate;
                if (asset != null && asset.getUpdatedMillis() > 0L) {
                    driverStatusBuilder.setAssetId(Long.valueOf(asset.getUpdatedMillis()));
                } else {
                    // Without an asset having positive updatedMillis nothing is posted for this
                    // session.
                    postStatus = false;
                }

                // The power-on flag is set only when the bus data reports an odometer; otherwise
                // the builder's field is left unset.
                if (busData.getOdometer() != null) {
                    driverStatusBuilder.setVehiclePowerOn(VtApplication.companion.getSessionManager(this.applicationContext).isPoweredOn());
                }

                if (lastSpeed != null) {
                    driverStatusBuilder.setSpeedKm(lastSpeed);
                }

                // The available break is filled only when the exception rules allow a drive limit
                // for this country and daily record. Its value is the time left in the drive
                // window at the pass instant.
                if (HosExceptionRules.INSTANCE.isDriveLimitAvailable(hosAlgorithm.getCountry(), driverDaily)) {
                    Duration availableBreak = hosAlgorithm.getDriveWindow(instant).left;
                    Intrinsics.checkExpressionValueIsNotNull(availableBreak, "availableBreak");
                    driverStatusBuilder.setAvailableBrk(availableBreak);
                }

                // The status is built only when it will be posted; the integration update below
                // runs whether or not anything was posted.
                if (postStatus) {
                    Account account = userSession.getAccount();
                    DriverStatus driverStatus = driverStatusBuilder.build();
                    this.postDriverStatus(account, driverStatus);
                }

                // The integration publisher receives the clamped durations and limits, the reset
                // window and the last duty record, but only for valid sessions.
                if (userSession.isValid()) {
                    this.integrationPointsPublisher.sendDriverStatusUpdate(availableCycle, availableDrive, availableShift, cycleLimit, driveLimit, shiftLimit, driverDaily, resetWindow, instant, lastHistoryDuty, userSession);
                }
            }
        }
    }

    /**
     * AsyncTask.execute queues the runnable on AsyncTask's serial executor. Because it then waits
     * for the shared lock, a call made during publishDriverStatus starts after that pass finishes.
     * Any exception from the request is logged and dropped, with no retry.
     */
    private final void postDriverStatus(final Account account, final DriverStatus driverStatus) {
        AsyncTask.execute((Runnable) (new Runnable() {
            @Override
            public final void run() {
                synchronized (DriverStatusPublisher.Companion.getLock()) {
                    try {
                        DriverStatusPublisher.this.driverStatusApiRequest.update(account, driverStatus);
                    } catch (Exception e) {
                        Log.e(DriverStatusPublisher.Companion.getLogTag(), "Error Creating DriverStatus", e);
                    }
                }
            }
        }));
    }

    /**
     * Holds static accessors so the outer class and its anonymous runnable can reach the shared
     * lock and log tag.
     */
    public static final class Companion {
        private final String getLogTag() {
            return DriverStatusPublisher.logTag;
        }

        private final Object getLock() {
            return DriverStatusPublisher.lock;
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }

}
