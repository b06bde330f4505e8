/*
 * Holds the static construction methods behind the factories in this package. One method creates
 * and starts a low-priority HandlerThread, and another wraps that thread in a Handler. One looks
 * up the LocationManager, and two read the background session and its preference utility. Each
 * remaining method calls exactly one constructor of a service or a compliance test typed as
 * DataTransferMonitor. The class has no fields, so every call builds or fetches from its arguments
 * alone. The usual chain is createServiceThread, then createHandler on that thread, then a
 * constructor that receives the handler.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.IUserSession;

import java.util.Set;

/**
 * Declared abstract and given only package-private static methods, so it is used without an
 * instance and only from this package.
 */
public abstract class ServiceModule {

    /**
     * The thread is named "VtServiceThread", the name that appears in thread listings. It runs at
     * Process.THREAD_PRIORITY_BACKGROUND, which is below the default priority, so its work yields
     * to foreground threads.
     */
    static HandlerThread createServiceThread() {
        HandlerThread serviceThread = new HandlerThread("VtServiceThread", Process.THREAD_PRIORITY_BACKGROUND);
        // start() has to run before the thread is handed out. HandlerThread.getLooper() returns
        // null for a thread that was never started, and createHandler would then fail inside the
        // Handler constructor.
        serviceThread.start();
        return serviceThread;
    }

    /**
     * Binds a Handler to the thread's Looper. Every message or Runnable posted through it then
     * runs on that thread, one at a time in queue order. getLooper() waits until the started
     * thread has prepared its Looper, so this call may block briefly.
     */
    static Handler createHandler(HandlerThread serviceThread) {
        return new Handler(serviceThread.getLooper());
    }

    /**
     * Context.getSystemService returns Object, hence the cast. It may return null, which the
     * factory's null check turns into a NullPointerException.
     */
    static LocationManager provideLocationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Returns the SessionManager's background session instead of creating one. Users of this
     * binding see whatever session that manager returns.
     */
    static IUserSession provideUserSession(com.solnonia.vtlib.app.SessionManager sessionManager) {
        return sessionManager.getBackgroundSession();
    }

    /**
     * Delegates to the given session and caches nothing, so each call asks the session again.
     */
    static IUserPreferenceUtil provideUserPreferenceUtil(IUserSession userSession) {
        return userSession.getPreferenceUtil();
    }

    /**
     * Passes the seven inputs to the DriverStatusService constructor in their given order. The
     * final on handler only prevents reassignment inside this method.
     */
    static com.solnonia.vtlib.services.driverstatus.DriverStatusService createBackgroundService(Context context,
                                                                                      com.solnonia.vtlib.util.HosAccountProperties hosAccountProperties,
                                                                                      com.solnonia.vtlib.preferences.AppPreferences appPreferences,
                                                                                      com.solnonia.vtlib.services.driverstatus.DriverStatusPublisher driverStatusPublisher,
                                                                                      SharedPreferences sharedPreferences,
                                                                                      IUserSession userSession,
                                                                                      final Handler handler) {
        return new com.solnonia.vtlib.services.driverstatus.DriverStatusService(context, hosAccountProperties, appPreferences, driverStatusPublisher, sharedPreferences, userSession, handler);
    }

    /**
     * The handler comes second here, whereas createBackgroundService takes it last. The factories'
     * provider reads follow each method's own order.
     */
    static com.solnonia.vtlib.services.service_violation.DriverViolationService createViolationService(Context context,
                                                                                                       final Handler handler,
                                                                                                       IUserSession userSession,
                                                                                                       com.solnonia.vtlib.preferences.AppPreferences appPreferences,
                                                                                                       SharedPreferences sharedPreferences) {
        return new com.solnonia.vtlib.services.service_violation.DriverViolationService(context, handler, userSession, appPreferences, sharedPreferences);
    }

    /**
     * Passes all nine inputs through in unchanged order, including both the SessionManager and the
     * IUserSession taken from it elsewhere.
     */
    static com.solnonia.vtlib.services.gps.EldPositionService createLocationService(com.solnonia.vtlib.app.SessionManager sessionManager,
                                                                                     Context context,
                                                                                     final Handler handler,
                                                                                     IUserSession userSession,
                                                                                     com.solnonia.vtlib.provider.adapters.MalfunctionTable mdb,
                                                                                     com.solnonia.vtlib.preferences.AppPreferences appPreferences,
                                                                                     SharedPreferences sharedPreferences,
                                                                                     LocationManager locationManager,
                                                                                     com.solnonia.vtlib.util.VbusDataProcessor vbusDataProcessor){
        return new com.solnonia.vtlib.services.gps.EldPositionService(sessionManager, context, handler, userSession, mdb, appPreferences, sharedPreferences, locationManager, vbusDataProcessor);
    }

    /**
     * The set of DataTransferMonitor tests is handed over as one collection. Nothing at this level
     * checks its contents or size.
     */
    static com.solnonia.vtlib.services.service_malfunction.MalfunctionService createMalfunctionService(Context context,
                                                                                                        final Handler handler,
                                                                                                        IUserSession userSession,
                                                                                                        Set<com.solnonia.vtlib.compliance_tests.DataTransferMonitor> tests,
                                                                                                        com.solnonia.vtlib.preferences.AppPreferences appPreferences,
                                                                                                        SharedPreferences sharedPreferences) {
        return new com.solnonia.vtlib.services.service_malfunction.MalfunctionService(context, handler, userSession, tests, appPreferences, sharedPreferences);
    }

    /**
     * Takes the same five inputs, in the same order, as createViolationService.
     */
    static com.solnonia.vtlib.services.location.LocationTrackingService createDutyService(Context context,
                                                                                    final Handler handler,
                                                                                    IUserSession userSession,
                                                                                    com.solnonia.vtlib.preferences.AppPreferences appPreferences,
                                                                                    SharedPreferences sharedPreferences) {
        return new com.solnonia.vtlib.services.location.LocationTrackingService(context, handler, userSession, appPreferences, sharedPreferences);
    }

    /**
     * Returns a StorageCapacityTest, declared as DataTransferMonitor so it shares one type with
     * the other tests.
     */
    static com.solnonia.vtlib.compliance_tests.DataTransferMonitor createStorageCapacityTest(IUserSession userSession,
                                                                                          Handler handler,
                                                                                          com.solnonia.vtlib.provider.adapters.MalfunctionTable testStore,
                                                                                          com.solnonia.vtlib.preferences.AppPreferences appPreferences) {
        return new com.solnonia.vtlib.compliance_tests.StorageCapacityTest(userSession, handler,  testStore, appPreferences);
    }

    /**
     * Reorders its inputs: it receives the session third and the MalfunctionTable sixth, but
     * passes the table third and the session sixth to the DataTransferDiagnostics constructor. For
     * example, a call with (p, a, s, f, n, t, h) yields new DataTransferDiagnostics(p, a, t, f, n,
     * s, h). A change to either signature must keep this mapping.
     */
    static com.solnonia.vtlib.compliance_tests.DataTransferMonitor createDataTransferDiagnostics(com.solnonia.vtlib.util.HosAccountProperties hosAccountProperties,
                                                                                          com.solnonia.vtlib.preferences.AppPreferences appPreferences,
                                                                                          IUserSession userSession,
                                                                                          com.solnonia.vtlib.api.FmcsaService fmcsaService,
                                                                                          com.solnonia.vtlib.util.NetworkHelper networkHelper,
                                                                                          com.solnonia.vtlib.provider.adapters.MalfunctionTable testStore,
                                                                                          Handler handler) {
        return new com.solnonia.vtlib.compliance_tests.DataTransferDiagnostics (hosAccountProperties, appPreferences, testStore, fmcsaService, networkHelper, userSession, handler);
    }

    /**
     * Returns a BatteryChargingTest built from the same four inputs, in the same order, as
     * createStorageCapacityTest and createSyncMalfunctionTest.
     */
    static com.solnonia.vtlib.compliance_tests.DataTransferMonitor createBatteryChargingTest(IUserSession userSession,
                                                                                          final Handler handler,
                                                                                          com.solnonia.vtlib.provider.adapters.MalfunctionTable testStore,
                                                                                          com.solnonia.vtlib.preferences.AppPreferences appPreferences) {
        return new com.solnonia.vtlib.compliance_tests.BatteryChargingTest (userSession, handler, testStore, appPreferences);
    }

    /**
     * One of two tests here that also receive the DriverHistoryTable. In this method it follows
     * the MalfunctionTable.
     */
    static com.solnonia.vtlib.compliance_tests.DataTransferMonitor createPowerMalfunctionTest(IUserSession userSession,
                                                                                          final Handler handler,
                                                                                          com.solnonia.vtlib.provider.adapters.MalfunctionTable testStore,
                                                                                          com.solnonia.vtlib.provider.adapters.DriverHistoryTable dbDrivingHistory,
                                                                                          com.solnonia.vtlib.preferences.AppPreferences appPreferences) {
        return new com.solnonia.vtlib.compliance_tests.PowerMalfunctionTest(userSession, handler, testStore, dbDrivingHistory, appPreferences);
    }

    static com.solnonia.vtlib.compliance_tests.DataTransferMonitor createSyncMalfunctionTest(IUserSession userSession,
                                                                                          final Handler handler,
                                                                                          com.solnonia.vtlib.provider.adapters.MalfunctionTable testStore,
                                                                                          com.solnonia.vtlib.preferences.AppPreferences appPreferences) {
        return new com.solnonia.vtlib.compliance_tests.SyncMalfunctionTest(userSession, handler, testStore, appPreferences);
    }

    /**
     * Unlike createPowerMalfunctionTest, this takes the DriverHistoryTable before the
     * MalfunctionTable. It is the only method here that also gets a SyncRequestManager.
     */
    static com.solnonia.vtlib.compliance_tests.DataTransferMonitor createUnidentifiedDrivingTest(IUserSession userSession,
                                                                                          final Handler handler,
                                                                                          com.solnonia.vtlib.provider.adapters.DriverHistoryTable dbDrivingHistory,
                                                                                          com.solnonia.vtlib.provider.adapters.MalfunctionTable testStore,
                                                                                          com.solnonia.vtlib.preferences.AppPreferences appPreferences,
                                                                                          com.solnonia.vtlib.sync.syncadapter.SyncRequestManager syncRequestManager) {
        return new com.solnonia.vtlib.compliance_tests.UnidentifiedDrivingTest(userSession, handler, dbDrivingHistory, testStore, appPreferences, syncRequestManager);
    }
}
