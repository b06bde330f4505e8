/*
 * Builds a MalfunctionService from a Context, Handler, IUserSession, a Set of DataTransferMonitor
 * tests, AppPreferences and SharedPreferences. The whole set arrives through one Provider, so the
 * service gets whatever collection that binding assembles. The test factories in this package
 * produce objects of that element type. provide() reads the six providers, passes them to
 * ServiceModule.createMalfunctionService and refuses a null result.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.services.service_malfunction.MalfunctionService;

import java.util.Set;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class MalfunctionServiceFactory implements Factory<MalfunctionService> {
  private final Provider<Context> contextProvider;

  private final Provider<Handler> handlerProvider;

  private final Provider<IUserSession> sessionProvider;

  /**
   * This one provider yields the whole set, not individual tests. Nothing here checks its size, so
   * an empty set is passed through as is.
   */
  private final Provider<Set<com.solnonia.vtlib.compliance_tests.DataTransferMonitor>> complianceTestsProvider;

  private final Provider<AppPreferences> preferencesProvider;

  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public MalfunctionServiceFactory(Provider<Context> contextProvider,
      Provider<Handler> handlerProvider, Provider<IUserSession> sessionProvider,
      Provider<Set<com.solnonia.vtlib.compliance_tests.DataTransferMonitor>> complianceTestsProvider, Provider<AppPreferences> preferencesProvider,
      Provider<SharedPreferences> sharedPreferencesProvider) {
    this.contextProvider = contextProvider;
    this.handlerProvider = handlerProvider;
    this.sessionProvider = sessionProvider;
    this.complianceTestsProvider = complianceTestsProvider;
    this.preferencesProvider = preferencesProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public MalfunctionService get() {
    return provide();
  }

  public MalfunctionService provide() {
    // Each call reads the set provider afresh, so a newly built service gets whatever set that
    // provider returns at that moment.
    return Preconditions.checkNotNull(ServiceModule.createMalfunctionService(
        contextProvider.get(), handlerProvider.get(), sessionProvider.get(), complianceTestsProvider.get(), preferencesProvider.get(), sharedPreferencesProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static form of the constructor, with the same six providers in the same order.
   */
  public static MalfunctionServiceFactory create(Provider<Context> contextProvider,
      Provider<Handler> handlerProvider, Provider<IUserSession> sessionProvider,
      Provider<Set<com.solnonia.vtlib.compliance_tests.DataTransferMonitor>> complianceTestsProvider, Provider<AppPreferences> preferencesProvider,
      Provider<SharedPreferences> sharedPreferencesProvider) {
    return new MalfunctionServiceFactory(contextProvider, handlerProvider, sessionProvider, complianceTestsProvider, preferencesProvider, sharedPreferencesProvider);
  }
}
