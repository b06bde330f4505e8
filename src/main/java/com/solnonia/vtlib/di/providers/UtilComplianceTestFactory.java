/*
 * Supplies a DataTransferDiagnostics object typed as DataTransferMonitor. provide() reads seven
 * providers in order: HosAccountProperties, AppPreferences, IUserSession, FmcsaService,
 * NetworkHelper, MalfunctionTable and Handler. It then calls
 * ServiceModule.createDataTransferDiagnostics, which reorders them for the constructor. A null
 * result throws NullPointerException.
 */
package com.solnonia.vtlib.di.providers;

import android.os.Handler;

import com.solnonia.vtlib.api.FmcsaService;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class UtilComplianceTestFactory implements Factory<com.solnonia.vtlib.compliance_tests.DataTransferMonitor> {
  private final Provider<com.solnonia.vtlib.util.HosAccountProperties> utilProvider;

  private final Provider<AppPreferences> preferencesProvider;

  private final Provider<IUserSession> sessionProvider;

  /**
   * Yields the FmcsaService, which is passed fourth to createDataTransferDiagnostics.
   */
  private final Provider<FmcsaService> settingsProvider;

  /**
   * Yields the NetworkHelper, which is passed fifth.
   */
  private final Provider<com.solnonia.vtlib.util.NetworkHelper> timeProvider;

  /**
   * Yields the MalfunctionTable. createDataTransferDiagnostics takes it sixth but moves it to
   * third place for the constructor.
   */
  private final Provider<com.solnonia.vtlib.provider.adapters.MalfunctionTable> storeProvider;

  private final Provider<Handler> handlerProvider;

  public UtilComplianceTestFactory(Provider<com.solnonia.vtlib.util.HosAccountProperties> utilProvider,
      Provider<AppPreferences> preferencesProvider, Provider<IUserSession> sessionProvider,
      Provider<FmcsaService> settingsProvider,
      Provider<com.solnonia.vtlib.util.NetworkHelper> timeProvider, Provider<com.solnonia.vtlib.provider.adapters.MalfunctionTable> storeProvider,
      Provider<Handler> handlerProvider) {
    this.utilProvider = utilProvider;
    this.preferencesProvider = preferencesProvider;
    this.sessionProvider = sessionProvider;
    this.settingsProvider = settingsProvider;
    this.timeProvider = timeProvider;
    this.storeProvider = storeProvider;
    this.handlerProvider = handlerProvider;
  }

  @Override
  public com.solnonia.vtlib.compliance_tests.DataTransferMonitor get() {
    return provide();
  }

  public com.solnonia.vtlib.compliance_tests.DataTransferMonitor provide() {
    // The argument order here must match the parameters of createDataTransferDiagnostics, not
    // those of the DataTransferDiagnostics constructor.
    return Preconditions.checkNotNull(ServiceModule.createDataTransferDiagnostics(
        utilProvider.get(), preferencesProvider.get(), sessionProvider.get(), settingsProvider.get(), timeProvider.get(), storeProvider.get(), handlerProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static form of the constructor, taking the same seven providers in the same order.
   */
  public static UtilComplianceTestFactory create(
      Provider<com.solnonia.vtlib.util.HosAccountProperties> utilProvider, Provider<AppPreferences> preferencesProvider,
      Provider<IUserSession> sessionProvider, Provider<FmcsaService> settingsProvider,
      Provider<com.solnonia.vtlib.util.NetworkHelper> timeProvider, Provider<com.solnonia.vtlib.provider.adapters.MalfunctionTable> storeProvider,
      Provider<Handler> handlerProvider) {
    return new UtilComplianceTestFactory(utilProvider, preferencesProvider, sessionProvider, settingsProvider, timeProvider, storeProvider, handlerProvider);
  }
}
