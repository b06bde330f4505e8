/*
 * Collects the static construction methods for the vehicle-bus part of the graph, each invoked by
 * one factory in this package. createVbusThread and createVbusHandler form a chain: the thread
 * must be running before a Handler can be attached to its looper. The other builders mostly pass
 * Provider objects through, so the factories they build can resolve preferences, tables, sessions
 * and DAOs later. provideVbusService also takes two already-built factories, and
 * provideUserSession reads from SessionManager at the moment it is called.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.solnonia.hos_integration.util.IntegrationPointsPublisher;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.AssetProvider;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionTable;
import com.solnonia.vtlib.provider.adapters.MalfunctionTable;
import com.solnonia.vtlib.provider.adapters.VbusDataDao;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.vbus.ble.DataReaderFactory;
import com.solnonia.vtlib.vbus.connection.VbusHandlerFactory;
import com.solnonia.vtlib.services.service_vbus.VbusProcessingFactory;
import com.solnonia.vtlib.services.service_vbus.VbusServiceFactory;

import javax.inject.Provider;

public abstract class VbusModule {

    static HandlerThread createVbusThread() {
        // The thread is created at background priority, which gives it less scheduling weight than
        // foreground threads. The name identifies it in thread dumps and traces.
        HandlerThread handlerThread = new HandlerThread("VbusServiceThread", Process.THREAD_PRIORITY_BACKGROUND);
        // Starting the thread here is required, because HandlerThread.getLooper() returns null for
        // a thread that is not alive. createVbusHandler needs a live looper. Each call to this
        // method starts a separate thread.
        handlerThread.start();
        return handlerThread;
    }

    static Handler createVbusHandler(HandlerThread handlerThread) {
        // getLooper() waits until the started thread has prepared its looper. Messages posted to
        // this Handler then run on that thread, one at a time.
        return new Handler(handlerThread.getLooper());
    }

    static DataReaderFactory provideVbusConnection(Provider<Context> contextProvider,
                                                   Provider<AppPreferences> appPreferencesProvider,
                                                   Provider<IUserSession> userSessionProvider) {
        return new DataReaderFactory(contextProvider, appPreferencesProvider, userSessionProvider);
    }

    static VbusHandlerFactory provideVbusManager(Provider<IUserSession> userSession,
                                                       Provider<DeviceManagerConnectionTable> deviceManagerConnectionTable,
                                                       Provider<MalfunctionTable> malfunctionTable,
                                                       Provider<AppPreferences> appPreferences,
                                                       Provider<DataReaderFactory> dataReaderFactory) {
        // All five dependencies stay as providers, so nothing is resolved while this method runs;
        // VbusHandlerFactory decides when each is obtained.
        return new VbusHandlerFactory(userSession, deviceManagerConnectionTable, malfunctionTable, appPreferences, dataReaderFactory);
    }

    static VbusProcessingFactory provideVbusPublisher(Provider<AssetProvider> assetProvider,
                                                      Provider<DeviceManagerConnectionTable> connectionTable,
                                                      Provider<AppPreferences> appPreferences,
                                                      Provider<MalfunctionTable> malfunctionTable,
                                                      Provider<IntegrationPointsPublisher> integrationPointsPublisher,
                                                      Provider<SyncRequestManager> syncRequestManager,
                                                      Provider<VbusDataDao> vbusDataDao) {
        // None of the seven providers is resolved here; VbusProcessingFactory obtains each one
        // when it needs it.
        return new VbusProcessingFactory(
                assetProvider,
                connectionTable,
                appPreferences,
                malfunctionTable,
                integrationPointsPublisher,
                syncRequestManager,
                vbusDataDao
        );
    }

    static VbusServiceFactory provideVbusService(Provider<Context> contextProvider,
                                               Provider<AppPreferences> appPreferencesProvider,
                                               Provider<Handler> vbusHandlerProvider,
                                               Provider<SharedPreferences> sharedPreferencesProvider,
                                               Provider<IUserSession> iUserSessionProvider,
                                               VbusHandlerFactory vbusHandlerFactory,
                                               VbusProcessingFactory vbusProcessingFactory) {
        // Only vbusHandlerFactory and vbusProcessingFactory arrive as built objects. The Context,
        // preferences, Handler, SharedPreferences and session stay as providers, so they are
        // obtained only when the service factory asks for them.
        return new VbusServiceFactory(
                contextProvider,
                appPreferencesProvider,
                vbusHandlerProvider,
                sharedPreferencesProvider,
                iUserSessionProvider,
                vbusHandlerFactory,
                vbusProcessingFactory
        );
    }

    /**
     * Returns the background (driver) session at call time, the one VbusService keeps as its
     * backgroundSession. A null here makes UserSessionFactory throw.
     */
    static IUserSession provideUserSession(SessionManager sessionManager) {
        return sessionManager.getBackgroundSession();
    }
}
