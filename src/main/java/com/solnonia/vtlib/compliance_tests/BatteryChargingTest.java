/*
 * Watches the Android battery broadcast and keeps TabletNotCharging malfunction rows in step with
 * it, then either clears open power diagnostics or runs the recording check. start() registers the
 * receiver and stop() unregisters it. Each broadcast is handed to the worker handler, which sets
 * the two flags from the intent before updateTabletNotCharging, shouldRecord and matches read
 * them. A new row is inserted when the status is neither charging nor full, the level is below the
 * threshold and shouldRecord passes; an open row is closed otherwise. While there is no saved
 * timestamp, a broadcast only updates the flags.
 */
package com.solnonia.vtlib.compliance_tests;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;

import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.events.malfunction.MalfunctionClearEvent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.EldMalfunction;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.MalfunctionTable;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import org.joda.time.DateTime;

/** Insufficient external power for the tablet: the battery is low while it is not charging. */

public final class BatteryChargingTest extends ComplianceTest implements DataTransferMonitor {

    private final BroadcastReceiver batteryReceiver;
    private final Handler workerHandler;

    /**
     * True when the last broadcast's status was charging or full; it starts true, so matches
     * returns false until a broadcast has been handled.
     */
    private boolean isTabletNotCharging;
    /**
     * True when the last broadcast's level fraction was below the active threshold from
     * isBelowThreshold.
     */
    private boolean isCharging;
    /**
     * Set to 0.15 in the static block and used outside debug mode.
     */
    private static double lowBatteryThreshold;
    /**
     * Set to 1.0 in the static block and used in debug mode, so any level short of full counts as
     * low.
     */
    private static double fullBatteryLevel;

    public BatteryChargingTest(final IUserSession userSession,
                               final Handler workerHandler,
                               MalfunctionTable eldMalfunctionDbHelper,
                               AppPreferences devicePrefs) {
        super(userSession, EventType.DiagPower, eldMalfunctionDbHelper, devicePrefs);
        this.workerHandler = workerHandler;
        this.isTabletNotCharging = true;
        this.batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent batteryStatus) {

                // The work moves off the receiver onto the worker handler, so the flag writes and
                // table writes happen on that handler's thread.
                workerHandler.post(new Runnable() {
                    public final void run() {

                        // Both flags are set before anything below reads them;
                        // updateTabletNotCharging, shouldRecord and matches all depend on the
                        // pair.
                        isCharging = isBelowThreshold(batteryStatus);
                        isTabletNotCharging = isChargingStatus(batteryStatus);
                        Long savedTimestamp = getSavedTimestamp();

                        // Without a saved timestamp there is no key for the table lookups, so
                        // nothing further happens for this broadcast.
                        if (savedTimestamp != null) {
                            updateTabletNotCharging(savedTimestamp);
                            // When the status is charging or full, every open DiagPower and
                            // MalPower row gets a clear event; otherwise the inherited
                            // recordIfNeeded runs.
                            if (isTabletNotCharging) {
                                recordClearEvents(savedTimestamp);
                            }
                            else {
                                recordIfNeeded();
                            }
                        }
                    }
                });
            }
        };
    }

    @Override
    public void start() {
        // The battery broadcast is sticky, so registering delivers the current state at once and
        // the first update does not wait for a change.
        getContext().registerReceiver(this.batteryReceiver, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
    }

    @Override
    public void stop() {
        // Must follow start(); unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        getContext().unregisterReceiver(this.batteryReceiver);
    }

    @Override
    protected boolean shouldRecord() {
        // Needs the base check, a running engine and no open MalPower row for the saved timestamp;
        // throwNpe raises NullPointerException when that timestamp is missing.
        if (super.shouldRecord() && isEngineRunning()) {
            MalfunctionTable malfunctionDbHelper = getMalfunctionDbHelper();
            Long savedTimestamp = getSavedTimestamp();
            if (savedTimestamp == null) {
                Intrinsics.throwNpe();
            }
            return !malfunctionDbHelper.hasOpenByType(savedTimestamp, EventType.MalPower);
        }
        return false;
    }

    @Override
    protected boolean matches(VbusData vbusData) {
        // Matches only when the status is neither charging nor full, the level is below the
        // threshold, no DiagPower row is open and the session is not paused.
        if (!isTabletNotCharging && this.isCharging) {
            MalfunctionTable malfunctionDbHelper = getMalfunctionDbHelper();
            Long savedTimestamp = getSavedTimestamp();
            if (savedTimestamp == null) {
                Intrinsics.throwNpe();
            }
            return !malfunctionDbHelper.hasOpenByType(savedTimestamp, EventType.DiagPower) && !getUserSession().isPaused();
        }
        return false;
    }

    private boolean isChargingStatus(Intent batteryStatus) {
        // A missing extra gives -1, which matches neither status, so it counts as not charging.
        int status = batteryStatus.getIntExtra("status", -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;
    }

    private boolean isBelowThreshold(Intent batteryStatus) {
        int level = batteryStatus.getIntExtra("level", -1);
        int scale = batteryStatus.getIntExtra("scale", -1);

        // For example, level 12 over scale 100 gives 0.12, which is below 0.15; missing level and
        // scale give -1/-1 = 1.0, which is below neither threshold.
        double thresh = (double) level / (double) scale;

        return getDevicePrefs().isDebugMode() ?
                thresh < Companion.getFullBatteryLevel() :
                thresh < Companion.getLowBatteryThreshold();
    }

    private void updateTabletNotCharging(long timestamp) {
        // A new row is inserted only if no row exists or the latest already has an end, so
        // repeated broadcasts do not stack open rows; when the condition fails, an open latest row
        // gets its end set to now.
        EldMalfunction malfunction = getMalfunctionDbHelper().findLatestByType(timestamp, EventType.TabletNotCharging);
        if (shouldRecord() && !isTabletNotCharging && isCharging) {
            if (malfunction == null || malfunction.getEndTimestamp() != null) {
                insertTabletNotCharging(timestamp);
            }
            return;
        }

        if (malfunction != null && malfunction.getEndTimestamp() == null) {
            updateMalfunction(malfunction);
        }
    }

    private void insertTabletNotCharging(long savedTimestamp) {
        // The row begins now with no end, is marked DIRTY, and stores the saved timestamp as its
        // vehicle asset id, the same key that the lookups take.
        EldMalfunction malfunction = new EldMalfunction.Builder()
                .setBeginTimestamp(DateTime.now())
                .setDescription(EventType.TabletNotCharging.getDescription())
                .setEventType(EventType.TabletNotCharging)
                .setUserServerId(getUserPreferenceUtil().getUserServerId())
                .setVehicleAssetId(savedTimestamp)
                .setRestState(RestState.DIRTY)
                .build();

        getMalfunctionDbHelper().insert2(malfunction);
    }

    private void updateMalfunction(EldMalfunction malfunction) {
        // Copies the row and changes only its end, which is what updateTabletNotCharging reads as
        // closed.
        EldMalfunction.Builder malBuilder = new EldMalfunction.Builder(malfunction);
        malBuilder.setEndTimestamp(DateTime.now());
        getMalfunctionDbHelper().update2(malBuilder.build());
    }

    private void recordClearEvents(long timestamp) {
        // Each open DiagPower or MalPower row gets its own clear event, stamped now with the
        // current vehicle data; an empty list records nothing.
        List<EldMalfunction> mals = getMalfunctionDbHelper().listOpenByTypes(timestamp,
                EventType.DiagPower, EventType.MalPower);
        for (EldMalfunction mal : mals) {new MalfunctionClearEvent(getUserSession(),
                getVbusData(),
                mal,
                DateTime.now())
                .recordEvent();
        }
    }

    public static final Companion Companion = new Companion();

    public static final class Companion {

        private Companion() {
        }

        private double getLowBatteryThreshold() {
            return lowBatteryThreshold;
        }

        private double getFullBatteryLevel() {
            return fullBatteryLevel;
        }
    }

    static {
        lowBatteryThreshold = 0.15D;
        fullBatteryLevel = 1.0D;
    }
}
