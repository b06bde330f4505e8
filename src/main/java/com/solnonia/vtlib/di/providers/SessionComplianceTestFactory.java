/*
 * Supplies a StorageCapacityTest typed as DataTransferMonitor. provide() reads the session,
 * handler, MalfunctionTable and AppPreferences providers and calls
 * ServiceModule.createStorageCapacityTest, turning a null result into a NullPointerException.
 * Nothing is cached here, so each get() yields a new test.
 */
package com.solnonia.vtlib.di.providers;

import android.os.Handler;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class SessionComplianceTestFactory implements Factory<com.solnonia.vtlib.compliance_tests.DataTransferMonitor> {
  private final Provider<IUserSession> sessionProvider;

  private final Provider<Handler> handlerProvider;

  /**
   * The MalfunctionTable from this provider goes in as the test's store, the third of the four
   * arguments.
   */
  private final Provider<com.solnonia.vtlib.provider.adapters.MalfunctionTable> testStoreProvider;

  private final Provider<AppPreferences> preferencesProvider;

  public SessionComplianceTestFactory(Provider<IUserSession> sessionProvider,
      Provider<Handler> handlerProvider,
      Provider<com.solnonia.vtlib.provider.adapters.MalfunctionTable> testStoreProvider,
      Provider<AppPreferences> preferencesProvider) {
    this.sessionProvider = sessionProvider;
    this.handlerProvider = handlerProvider;
    this.testStoreProvider = testStoreProvider;
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public com.solnonia.vtlib.compliance_tests.DataTransferMonitor get() {
    return provide();
  }

  public com.solnonia.vtlib.compliance_tests.DataTransferMonitor provide() {
    // Provider reads happen in argument order on every call. A provider that throws stops the
    // build before the later ones are read.
    return Preconditions.checkNotNull(ServiceModule.createStorageCapacityTest(
        sessionProvider.get(), handlerProvider.get(), testStoreProvider.get(), preferencesProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static SessionComplianceTestFactory create(Provider<IUserSession> sessionProvider,
      Provider<Handler> handlerProvider,
      Provider<com.solnonia.vtlib.provider.adapters.MalfunctionTable> testStoreProvider,
      Provider<AppPreferences> preferencesProvider) {
    // Static entry point equivalent to the constructor.
    return new SessionComplianceTestFactory(sessionProvider, handlerProvider, testStoreProvider, preferencesProvider);
  }
}
