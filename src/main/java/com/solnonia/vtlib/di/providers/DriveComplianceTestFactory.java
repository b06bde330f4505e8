/*
 * Supplies a compliance test typed as DataTransferMonitor. provide() reads the session, handler,
 * MalfunctionTable and AppPreferences providers in that order and passes them to
 * ServiceModule.createBatteryChargingTest, so the object built is a BatteryChargingTest. Each
 * get() builds a new test, and a null result becomes a NullPointerException.
 */
package com.solnonia.vtlib.di.providers;

import android.os.Handler;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class DriveComplianceTestFactory implements Factory<com.solnonia.vtlib.compliance_tests.DataTransferMonitor> {
  private final Provider<IUserSession> sessionProvider;

  private final Provider<Handler> handlerProvider;

  /**
   * The MalfunctionTable from this provider becomes the test's store, the third argument of the
   * BatteryChargingTest constructor.
   */
  private final Provider<com.solnonia.vtlib.provider.adapters.MalfunctionTable> storeProvider;

  private final Provider<AppPreferences> preferencesProvider;

  public DriveComplianceTestFactory(Provider<IUserSession> sessionProvider,
      Provider<Handler> handlerProvider, Provider<com.solnonia.vtlib.provider.adapters.MalfunctionTable> storeProvider,
      Provider<AppPreferences> preferencesProvider) {
    this.sessionProvider = sessionProvider;
    this.handlerProvider = handlerProvider;
    this.storeProvider = storeProvider;
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public com.solnonia.vtlib.compliance_tests.DataTransferMonitor get() {
    return provide();
  }

  public com.solnonia.vtlib.compliance_tests.DataTransferMonitor provide() {
    // The null check throws before any caller sees the value. Its message names the @Provides
    // contract that was broken.
    return Preconditions.checkNotNull(ServiceModule.createBatteryChargingTest(
        sessionProvider.get(), handlerProvider.get(), storeProvider.get(), preferencesProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static DriveComplianceTestFactory create(Provider<IUserSession> sessionProvider,
      Provider<Handler> handlerProvider, Provider<com.solnonia.vtlib.provider.adapters.MalfunctionTable> storeProvider,
      Provider<AppPreferences> preferencesProvider) {
    return new DriveComplianceTestFactory(sessionProvider, handlerProvider, storeProvider, preferencesProvider);
  }
}
