/*
 * Supplies a PowerMalfunctionTest typed as DataTransferMonitor. It takes the session, handler,
 * MalfunctionTable and AppPreferences that the four-input test factories take, plus a
 * DriverHistoryTable. provide() reads all five providers, calls
 * ServiceModule.createPowerMalfunctionTest and rejects a null result with NullPointerException.
 */
package com.solnonia.vtlib.di.providers;

import android.os.Handler;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class PowerMalfunctionTestFactory implements Factory<com.solnonia.vtlib.compliance_tests.DataTransferMonitor> {
  private final Provider<IUserSession> sessionProvider;

  private final Provider<Handler> handlerProvider;

  private final Provider<com.solnonia.vtlib.provider.adapters.MalfunctionTable> storeProvider;

  /**
   * Supplies the DriverHistoryTable. createPowerMalfunctionTest takes it fourth, after the
   * MalfunctionTable, and passes it to the test's constructor in that same position.
   */
  private final Provider<com.solnonia.vtlib.provider.adapters.DriverHistoryTable> dbProvider;

  private final Provider<AppPreferences> preferencesProvider;

  public PowerMalfunctionTestFactory(Provider<IUserSession> sessionProvider,
      Provider<Handler> handlerProvider, Provider<com.solnonia.vtlib.provider.adapters.MalfunctionTable> storeProvider,
      Provider<com.solnonia.vtlib.provider.adapters.DriverHistoryTable> dbProvider, Provider<AppPreferences> preferencesProvider) {
    this.sessionProvider = sessionProvider;
    this.handlerProvider = handlerProvider;
    this.storeProvider = storeProvider;
    this.dbProvider = dbProvider;
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public com.solnonia.vtlib.compliance_tests.DataTransferMonitor get() {
    return provide();
  }

  public com.solnonia.vtlib.compliance_tests.DataTransferMonitor provide() {
    // Each call constructs a new test object, because the factory caches nothing.
    return Preconditions.checkNotNull(ServiceModule.createPowerMalfunctionTest(
        sessionProvider.get(), handlerProvider.get(), storeProvider.get(), dbProvider.get(), preferencesProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static PowerMalfunctionTestFactory create(Provider<IUserSession> sessionProvider,
      Provider<Handler> handlerProvider, Provider<com.solnonia.vtlib.provider.adapters.MalfunctionTable> storeProvider,
      Provider<com.solnonia.vtlib.provider.adapters.DriverHistoryTable> dbProvider, Provider<AppPreferences> preferencesProvider) {
    // Static entry point equivalent to the constructor.
    return new PowerMalfunctionTestFactory(sessionProvider, handlerProvider, storeProvider, dbProvider, preferencesProvider);
  }
}
