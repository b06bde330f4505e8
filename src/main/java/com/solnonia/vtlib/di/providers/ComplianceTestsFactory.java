/*
 * Obtains the monitor by resolving the user session, a Handler, two table adapters, app
 * preferences and a sync request manager, then passing them to the ServiceModule method named in
 * the class comment. The IUserSession input is the type UserSessionFactory2 yields. get() and
 * provideComplianceTests() share one path, and the raw Factory interface makes get() return
 * Object.
 */
package com.solnonia.vtlib.di.providers;

import android.os.Handler;

import com.solnonia.vtlib.compliance_tests.DataTransferMonitor;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DriverHistoryTable;
import com.solnonia.vtlib.provider.adapters.MalfunctionTable;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies a DataTransferMonitor from ServiceModule.createUnidentifiedDrivingTest. Each request reads all
 * six providers again and builds a new monitor, because no instance is held here.
 */
public final class ComplianceTestsFactory implements Factory {

   /**
    * The session provider is read first, ahead of the Handler and the tables, because it fills the
    * first argument of the module method.
    */
   private final Provider<IUserSession> userSessionProvider;
   private final Provider<Handler> handlerProvider;
   private final Provider<DriverHistoryTable> driverHistoryTableProvider;
   private final Provider<MalfunctionTable> malfunctionTableProvider;
   private final Provider<AppPreferences> userPreferencesProvider;
   private final Provider<SyncRequestManager> syncAdapterProvider;

    @Override
    public Object get() {
        return provideComplianceTests();
    }

   /**
    * Keeps the six providers as given, without calling or null-checking them, so a bad provider
    * fails only when a monitor is requested.
    */
   public ComplianceTestsFactory(Provider<IUserSession> userSessionProvider, Provider<Handler> handlerProvider, Provider<DriverHistoryTable> driverHistoryTableProvider, Provider<MalfunctionTable> malfunctionTableProvider, Provider<AppPreferences> userPreferencesProvider, Provider<SyncRequestManager> syncAdapterProvider) {
      this.userSessionProvider = userSessionProvider;
      this.handlerProvider = handlerProvider;
      this.driverHistoryTableProvider = driverHistoryTableProvider;
      this.malfunctionTableProvider = malfunctionTableProvider;
      this.userPreferencesProvider = userPreferencesProvider;
      this.syncAdapterProvider = syncAdapterProvider;
   }

   /**
    * Arguments are evaluated left to right, so an exception from an earlier provider stops the
    * later ones and no monitor is created; a null monitor from the module method becomes a
    * NullPointerException with the fixed message.
    */
   public DataTransferMonitor provideComplianceTests() {
      return Preconditions.checkNotNull(ServiceModule.createUnidentifiedDrivingTest(this.userSessionProvider.get(),
              this.handlerProvider.get(),
              this.driverHistoryTableProvider.get(),
              this.malfunctionTableProvider.get(),
              this.userPreferencesProvider.get(),
              this.syncAdapterProvider.get()),
              "Cannot return null from a non-@Nullable @Provides method");
   }

   /**
    * Static entry point equal to calling the constructor with the same six providers in the same
    * order.
    */
   public static ComplianceTestsFactory create(Provider<IUserSession> userSessionProvider, Provider<Handler> handlerProvider, Provider<DriverHistoryTable> driverHistoryTableProvider, Provider<MalfunctionTable> malfunctionTableProvider, Provider<AppPreferences> userPreferencesProvider, Provider<SyncRequestManager> syncAdapterProvider) {
      return new ComplianceTestsFactory(userSessionProvider, handlerProvider, driverHistoryTableProvider, malfunctionTableProvider, userPreferencesProvider, syncAdapterProvider);
   }
}
