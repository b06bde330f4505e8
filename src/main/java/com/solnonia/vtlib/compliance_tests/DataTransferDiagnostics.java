/*
 * Runs the ELD data transfer compliance check for the current vehicle, both on a timer and in
 * response to local broadcasts. A Runnable on workerHandler calls the inherited recordIfNeeded
 * every five minutes. matches holds the timed check: it skips work while the latest
 * DataTransferMonitoring row is recent enough, pings FmcsaService, and on failure opens or
 * escalates UnconfirmedDataTransfer, MalTransfer and DiagTransfer rows in MalfunctionTable. The
 * receiver applies the same rules to monitoring, success and failure broadcasts. start begins both
 * paths and stop ends them, and both paths pass getSavedTimestamp() as the id to every table
 * query.
 */
package com.solnonia.vtlib.compliance_tests;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.FmcsaPingResponseModel;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.api.FmcsaService;
import com.solnonia.vtlib.crashreports.CrashLogger;
import com.solnonia.vtlib.events.malfunction.MalfunctionClearEvent;
import com.solnonia.vtlib.events.malfunction.MalfunctionEvent;
import com.solnonia.vtlib.exception.ReportException;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.EldMalfunction;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.MalfunctionTable;
import com.solnonia.vtlib.services.service_vbus.EldDeviceType;
import com.solnonia.vtlib.util.HosAccountProperties;
import com.solnonia.vtlib.util.NetworkHelper;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Implements DataTransferMonitor's start and stop, plus the ComplianceTest hooks shouldRecord,
 * matches and getDescription for the EventType.DiagTransfer type passed to the base constructor.
 */
public final class DataTransferDiagnostics extends ComplianceTest implements DataTransferMonitor {

    /**
     * Single companion instance that holds the durations and broadcast action strings used below.
     */
    public static final Constants constants = new Constants(null);

    /**
     * Supplies the ELD identifier and the registration id sent with each ping.
     */
    private final HosAccountProperties accountPropUtil;

    private final FmcsaService fmcsaApiRequest;

    private final NetworkHelper networkUtils;

    /**
     * Thread that runs testRunnable. Broadcasts arrive through LocalBroadcastManager, which
     * delivers on the main thread, so malfunction table writes can come from both threads.
     */
    private final Handler workerHandler;

    private final BroadcastReceiver receiver;

    private final Runnable testRunnable;

    /**
     * Set only by matches when a ping returns a non-success status. It keeps its old value after a
     * null response or an exception, and getDescription reports it.
     */
    private String diagnosticMessage;

    /**
     * eldMalfunctionDbHelper and userSession are declared final because the anonymous receiver
     * below captures them directly.
     */
    public DataTransferDiagnostics(HosAccountProperties acctPropUtil, AppPreferences devicePrefs, final MalfunctionTable eldMalfunctionDbHelper, FmcsaService fmcsaApiRequest, NetworkHelper networkUtils, final IUserSession userSession, Handler workerHandler) {
        super(userSession, EventType.DiagTransfer, eldMalfunctionDbHelper, devicePrefs);

        Intrinsics.checkParameterIsNotNull(acctPropUtil, "acctPropUtil");
        Intrinsics.checkParameterIsNotNull(devicePrefs, "devicePrefs");
        Intrinsics.checkParameterIsNotNull(eldMalfunctionDbHelper, "eldMalfunctionDbHelper");
        Intrinsics.checkParameterIsNotNull(fmcsaApiRequest, "fmcsaApiRequest");
        Intrinsics.checkParameterIsNotNull(networkUtils, "networkUtils");
        Intrinsics.checkParameterIsNotNull(userSession, "userSession");
        Intrinsics.checkParameterIsNotNull(workerHandler, "workerHandler");

        this.accountPropUtil = acctPropUtil;
        this.fmcsaApiRequest = fmcsaApiRequest;
        this.networkUtils = networkUtils;
        this.workerHandler = workerHandler;

        /**
         * Receives data transfer statuses:
         *
         * DATA_TRANSFER_MONITORING_ACTION
         * DATA_TRANSFER_SUCCESS_ACTION
         * DATA_TRANSFER_FAILURE_ACTION
         */
        this.receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Intrinsics.checkParameterIsNotNull(context, "context");
                Intrinsics.checkParameterIsNotNull(intent, "intent");

                String action = intent.getAction();

                // Every action is ignored unless shouldRecord holds, so a broadcast outside ELD
                // mode or without a saved timestamp changes nothing.
                if (shouldRecord() && action != null) {
                    DateTime now = DateTime.now();

                    // Looked up once before branching because both the success path and the
                    // failure path need the latest unconfirmed transfer.
                    EldMalfunction unconfirmed = eldMalfunctionDbHelper.findLatestByType(
                            getSavedTimestamp(),
                            EventType.UnconfirmedDataTransfer
                    );

                    if (Intrinsics.areEqual(action, DataTransferDiagnostics.constants.getMonitoringAction())) {
                        // A monitoring row written here also restarts the 24-hour or 7-day window
                        // that matches uses to skip pings.
                        recordMonitoringEvent(now, getSavedTimestamp());
                    } else if (Intrinsics.areEqual(action, DataTransferDiagnostics.constants.getSuccessAction())) {
                        // Clears open DiagTransfer and MalTransfer rows first, then closes the
                        // unconfirmed transfer only if its end timestamp is still null.
                        sendPendingEvents(getSavedTimestamp());

                        if (unconfirmed != null && unconfirmed.getEndTimestamp() == null) {
                            endMalfunction(unconfirmed, now);
                        }
                    } else if (Intrinsics.areEqual(action, DataTransferDiagnostics.constants.getFailureAction())) {
                        VbusData vbusData = getVbusData();

                        // Either opens a new unconfirmed transfer or escalates an old one to
                        // MalTransfer, before deciding whether to add a diagnostic.
                        recordMalfunctionTransfer(now, unconfirmed, vbusData);

                        // A second DiagTransfer is not recorded while one is open or while the
                        // session is locked.
                        if (!eldMalfunctionDbHelper.hasOpenByType(getSavedTimestamp(), EventType.DiagTransfer) &&
                                !userSession.isLocked()) {

                            String diagnosticMessage;

                            // Missing extras and a missing extra both give an empty message rather
                            // than null.
                            if (intent.getExtras() == null) {
                                diagnosticMessage = "";
                            } else {
                                Bundle extras = intent.getExtras();
                                if (extras == null) {
                                    Intrinsics.throwNpe();
                                }
                                diagnosticMessage = extras.getString(DataTransferDiagnostics.constants.getExtraFailureMessage(), "");
                            }

                            new MalfunctionEvent(userSession, vbusData, EventType.DiagTransfer, diagnosticMessage, now).recordEvent();

                        }
                    }
                }
            }
        };

        // Self-rescheduling check: each run posts the next one five minutes later on
        // workerHandler.
        this.testRunnable = new Runnable() {

            @Override
            public void run() {
                try {
                    recordIfNeeded();
                } finally {
                    // The finally block reschedules even if recordIfNeeded throws, so the check
                    // keeps running. Removing callbacks first leaves at most one pending copy of
                    // this runnable.
                    DataTransferDiagnostics.this.workerHandler.removeCallbacks((Runnable) this);
                    Handler handler = DataTransferDiagnostics.this.workerHandler;
                    Runnable runnable = (Runnable) this;
                    Duration duration = Constants.testFrequencyDuration(DataTransferDiagnostics.constants);
                    Intrinsics.checkExpressionValueIsNotNull(duration, "EXECUTE_TEST_FREQUENCY");
                    handler.postDelayed(runnable, duration.getMillis());
                }
            }
        };
    }

    @Override
    protected String getDescription() {
        String s = diagnosticMessage;
        return s != null ? s : "";
    }

    @Override
    public void start() {
        // Posts the first run immediately; later runs come from testRunnable reposting itself.
        workerHandler.post((Runnable) testRunnable);
        IntentFilter filter = new IntentFilter();
        filter.addAction(DataTransferDiagnostics.constants.getMonitoringAction());
        filter.addAction(DataTransferDiagnostics.constants.getSuccessAction());
        filter.addAction(DataTransferDiagnostics.constants.getFailureAction());

        // Receives only broadcasts sent through LocalBroadcastManager within this process.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver((BroadcastReceiver) receiver, filter);
    }

    @Override
    public void stop() {
        // Undoes both parts of start: cancels the pending run and unregisters the receiver.
        workerHandler.removeCallbacks((Runnable) testRunnable);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver((BroadcastReceiver) receiver);
    }

    /**
     * Recording needs ELD regulation mode, a non-null getSavedTimestamp(), a driver who is
     * not exempt and a session that is not stale.
     */
    @Override
    protected boolean shouldRecord() {
        return Intrinsics.areEqual(getRegulationMode(), RegulationMode.ELD) &&
                getSavedTimestamp() != null &&
                !getUserPreferenceUtil().isGpsOn() &&
                !getUserSession().isStale();
    }

    @Override
    protected boolean matches(VbusData vbusData) {
        Intrinsics.checkParameterIsNotNull(vbusData, "vbusData");

        boolean shouldRecord = false;

        // Only make the request if the app is connected to the internet.
        if (networkUtils.isNetworkConnected()) {
            // With no network, the method returns false without writing anything.
            DateTime now = DateTime.now();

            EldMalfunction unconfirmed = getMalfunctionDbHelper().findLatestByType(
                    getSavedTimestamp(),
                    EventType.UnconfirmedDataTransfer
            );
            // An unconfirmed transfer counts as open while its end timestamp is null.
            boolean unconfirmedOpen = unconfirmed != null && unconfirmed.getEndTimestamp() == null;

            EldMalfunction monitoring = getMalfunctionDbHelper().findLatestByType(
                    getSavedTimestamp(),
                    EventType.DataTransferMonitoring
            );
            // Example: with an open unconfirmed transfer and a last monitoring row 10 hours old,
            // the check stops here; at 30 hours it goes on. With none open, it goes on only after
            // 7 days. With no monitoring row at all, it always goes on.
            if (monitoring != null) {
                Duration elapsed = new Duration(monitoring.getBeginTimestamp(), now);

                if ((unconfirmedOpen && elapsed.isShorterThan(Constants.oneDayDuration(DataTransferDiagnostics.constants))) ||
                        (!unconfirmedOpen && elapsed.isShorterThan(Constants.sevenDayDuration(DataTransferDiagnostics.constants)))) {
                    // Any open unconfirmed transfer will require confirmation within 24
                    // hours, otherwise it will require confirmation every 7 days until the
                    // unconfirmed transfer is confirmed.
                    return shouldRecord;
                }
            }

            // Written before the ping, so a null response or an exception still restarts the skip
            // window.
            recordMonitoringEvent(now, getSavedTimestamp());

            try {

                // The device type chooses which registration id is sent.
                EldDeviceType deviceType = getDevicePrefs().getVehicleEldDevice().getDeviceType();

                String eldIdentifier = accountPropUtil.getEldIdentifier();
                String registrationId = accountPropUtil.getEldRegistrationId(deviceType);

                FmcsaPingResponseModel pingResponse = fmcsaApiRequest.ping(
                        getUserSession().getAccount(),
                        eldIdentifier,
                        registrationId
                );

                // A null response returns false without marking any transfer as unconfirmed.
                if (pingResponse == null) {
                    return shouldRecord;
                }

                FmcsaPingResponseModel.DiagnosticResponseStatus status = pingResponse.getStatus();
                String diagnosticMessage;

                if (status != null) {
                    switch (status) {
                        // Success mirrors the receiver's success branch: open transfer rows are
                        // cleared and an open unconfirmed transfer is closed.
                        case Success:
                            sendPendingEvents(getSavedTimestamp());

                            if (unconfirmedOpen) {
                                endMalfunction(unconfirmed, now);
                            }

                            return shouldRecord;

                        // These three failure statuses use the server's detail text as the
                        // message.
                        case ELDDecertified:
                        case UnexpectedError:
                        case InvalidRegistrationData:
                            diagnosticMessage = pingResponse.getDetail();
                            break;

                        default:
                            // Example: a status named Foo gives "Unknown diagnostic status: Foo".
                            diagnosticMessage = "Unknown diagnostic status: " + status.name();
                            break;
                    }
                } else {
                    // String concatenation with a null status gives "Unknown diagnostic status:
                    // null".
                    diagnosticMessage = "Unknown diagnostic status: " + status;
                }

                this.diagnosticMessage = diagnosticMessage;

            } catch (Exception ex) {
                Log.e(Constants.tagName(DataTransferDiagnostics.constants), "Unknown error occurred. Ping Request", (Throwable) ex);

                CrashLogger.logException(ex);

                FirebaseCrash.report((Throwable) new ReportException("Unknown error occurred. Ping Request", (Throwable) ex));
            }

            // Reached on any non-success status or an exception; opens or escalates the
            // unconfirmed transfer.
            recordMalfunctionTransfer(now, unconfirmed, vbusData);


            if (getMalfunctionDbHelper().hasOpenByType(getSavedTimestamp(), EventType.DiagTransfer) ||
                    getMalfunctionDbHelper().hasOpenByType(getSavedTimestamp(), EventType.MalTransfer) ||
                    getUserSession().isLocked()) {
                // If there are any open transfer malfunctions currently, we
                // cannot create a transfer diagnostic
                return shouldRecord;
            }

            // Only here does the check report that a new DiagTransfer should be recorded.
            shouldRecord = true;
        }

        return shouldRecord;
    }

    /**
     * If an unconfirmed transfer is open and has lasted longer than three days, record a
     * transfer malfunction event unless one is already open. Otherwise, record a new
     * unconfirmed transfer.
     */
    private void recordMalfunctionTransfer(DateTime now, EldMalfunction unconfirmed, VbusData vbusData) {
        if (unconfirmed != null && unconfirmed.getEndTimestamp() == null) {
            // Example: an unconfirmed transfer begun 4 days ago passes the three-day check and
            // records MalTransfer if none is open; at 2 days nothing is written and the row stays
            // open.
            Duration elapsed = new Duration(unconfirmed.getBeginTimestamp(), now);

            if (!getMalfunctionDbHelper().hasOpenByType(getSavedTimestamp(), EventType.MalTransfer)
                    && elapsed.isLongerThan(Constants.threeDayDuration(DataTransferDiagnostics.constants))) {
                new MalfunctionEvent(getUserSession(), vbusData, EventType.MalTransfer, now).recordEvent();
            }
        } else {
            // Also reached when the latest unconfirmed transfer is already closed, so a new one
            // starts.
            recordUnconfirmedTransfer(getSavedTimestamp(), now);
        }
    }

    /**
     * Inserts an open row with no end timestamp. findLatestByType later finds it, and
     * endMalfunction closes it.
     */
    private void recordUnconfirmedTransfer(Long vehicleId, DateTime now) {
        EldMalfunction.Builder unconfirmed = ((EldMalfunction.Builder)
                new EldMalfunction.Builder()
                        .setVehicleAssetId(vehicleId)
                        .setBeginTimestamp(now))
                .setEventType(EventType.UnconfirmedDataTransfer)
                .setUserServerId(getUserPreferenceUtil().getRefreshMillis());

        getMalfunctionDbHelper().insert(unconfirmed.build());
    }

    /**
     * Writes a copy of the row with its end timestamp set, so open checks no longer see it. A null
     * row throws NullPointerException.
     */
    private void endMalfunction(EldMalfunction eldMalfunction, DateTime now) {
        if (eldMalfunction == null) {
            Intrinsics.throwNpe();
        }
        EldMalfunction.Builder clearedEvent = (new EldMalfunction.Builder(eldMalfunction)).setEndTimestamp(now);
        getMalfunctionDbHelper().update(clearedEvent.build());
    }

    /**
     * Inserts a zero-length row (begin equals end); matches measures its skip window from this
     * begin timestamp. A null vehicleId writes nothing.
     */
    private void recordMonitoringEvent(DateTime now, Long vehicleId) {
        if (vehicleId != null) {
            EldMalfunction.Builder monitoringEvent = ((EldMalfunction.Builder)
                    ((EldMalfunction.Builder)
                            (new EldMalfunction.Builder())
                                    .setVehicleAssetId(vehicleId)
                                    .setBeginTimestamp(now))
                            .setEndTimestamp(now))
                    .setEventType(EventType.DataTransferMonitoring)
                    .setUserServerId(getUserPreferenceUtil().getRefreshMillis());
            getMalfunctionDbHelper().insert(monitoringEvent.build());
        }
    }

    /**
     * Records a MalfunctionClearEvent for each open DiagTransfer and MalTransfer row, each stamped
     * with its own current time. A null vehicleId does nothing.
     */
    private void sendPendingEvents(Long vehicleId) {
        if (vehicleId != null) {
            for (EldMalfunction mf : getMalfunctionDbHelper().listOpenByTypes(vehicleId,
                    EventType.DiagTransfer, EventType.MalTransfer)) {


                new MalfunctionClearEvent(getUserSession(), getVbusData(),
                        mf, DateTime.now()).recordEvent();

            }
        }
    }

    /**
     * Companion object for DataTransferDiagnostics.
     */
    public static final class Constants {
        private static final String tag;

        private static final Duration threeDays;

        /**
         * Delay between scheduled runs of testRunnable.
         */
        private static final Duration testFrequency;

        private static final Duration sevenDays;

        /**
         * Skip window while an unconfirmed transfer is open.
         */
        private static final Duration oneDay;

        private static String monitoringAction;

        private static String successAction;

        private static String failureAction;

        /**
         * Intent extra key that the receiver reads for the failure message.
         */
        private static String extraFailureMessage;


        /**
         * These static accessors take the companion instance only to reach its private getters.
         */
        public static final Duration oneDayDuration(Constants constants) {
            return constants.getOneDay();
        }

        public static final Duration sevenDayDuration(Constants constants) {
            return constants.getSevenDays();
        }

        public static final String tagName(Constants constants) {
            return constants.getTag();
        }

        public static final Duration threeDayDuration(Constants constants) {
            return constants.getThreeDays();
        }

        public static final Duration testFrequencyDuration(Constants constants) {
            return constants.getTestFrequency();
        }

        private final String getTag() {
            return tag;
        }

        private final Duration getThreeDays() {
            return threeDays;
        }

        private final Duration getTestFrequency() {
            return testFrequency;
        }

        private final Duration getSevenDays() {
            return sevenDays;
        }

        private final Duration getOneDay() {
            return oneDay;
        }

        public final String getMonitoringAction() {
            return monitoringAction;
        }

        public final String getSuccessAction() {
            return successAction;
        }

        public final String getFailureAction() {
            return failureAction;
        }

        public final String getExtraFailureMessage() {
            return extraFailureMessage;
        }

        private Constants() {
        }

        /**
         * Public entry for building the companion; the marker argument is not used.
         */
        public Constants(DefaultConstructorMarker marker) {
            this();
        }

        static {
            // Sets the log tag to the simple class name, the durations to 3 days, 5 minutes, 7
            // days and 24 hours, and the three action strings matched by start's IntentFilter.
            tag = DataTransferDiagnostics.class.getSimpleName();
            threeDays = Duration.standardDays(3L);
            testFrequency = Duration.standardMinutes(5L);
            sevenDays = Duration.standardDays(7L);
            oneDay = Duration.standardHours(24L);
            monitoringAction = "com.solnonia.vtlib.DATA_TRANSFER_MONITORING_ACTION";
            successAction = "com.solnonia.vtlib.DATA_TRANSFER_SUCCESS_ACTION";
            failureAction = "com.solnonia.vtlib.DATA_TRANSFER_FAILURE_ACTION";
            extraFailureMessage = "com.solnonia.vtlib.EXTRA_FAILURE_MESSAGE";
        }
    }
}
