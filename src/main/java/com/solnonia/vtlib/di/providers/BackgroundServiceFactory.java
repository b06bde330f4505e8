/*
 * Builds a DriverStatusService on request for Dagger. The seven providers are stored at
 * construction, and each get() goes through provide(), which pulls one value from every provider
 * and hands them to ServiceModule.createBackgroundService. A null result is rejected there. The
 * factory keeps no instance of its own, so whether repeated calls share a service depends on the
 * providers passed in.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.services.driverstatus.DriverStatusPublisher;
import com.solnonia.vtlib.services.driverstatus.DriverStatusService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class BackgroundServiceFactory implements Factory<DriverStatusService> {
  private final Provider<Context> contextProvider;

  private final Provider<com.solnonia.vtlib.util.HosAccountProperties> utilProvider;

  private final Provider<AppPreferences> preferencesProvider;

  private final Provider<DriverStatusPublisher> dependencyProvider;

  private final Provider<SharedPreferences> sharedPreferencesProvider;

  private final Provider<IUserSession> sessionProvider;

  private final Provider<Handler> handlerProvider;

  public BackgroundServiceFactory(Provider<Context> contextProvider,
      Provider<com.solnonia.vtlib.util.HosAccountProperties> utilProvider,
      Provider<AppPreferences> preferencesProvider,
      Provider<DriverStatusPublisher> dependencyProvider,
      Provider<SharedPreferences> sharedPreferencesProvider, Provider<IUserSession> sessionProvider,
      Provider<Handler> handlerProvider) {
    // The constructor only stores the providers and resolves nothing. A provider that fails
    // therefore fails only when provide() runs.
    this.contextProvider = contextProvider;
    this.utilProvider = utilProvider;
    this.preferencesProvider = preferencesProvider;
    this.dependencyProvider = dependencyProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
    this.sessionProvider = sessionProvider;
    this.handlerProvider = handlerProvider;
  }

  @Override
  public DriverStatusService get() {
    return provide();
  }

  public DriverStatusService provide() {
    // Providers are read left to right in createBackgroundService's parameter order. If the module
    // method returns null, checkNotNull throws NullPointerException with this message, so callers
    // never receive null.
    return Preconditions.checkNotNull(ServiceModule.createBackgroundService(
        contextProvider.get(), utilProvider.get(), preferencesProvider.get(), dependencyProvider.get(), sharedPreferencesProvider.get(), sessionProvider.get(), handlerProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static entry point equivalent to the constructor, for code that builds factories without
   * calling new.
   */
  public static BackgroundServiceFactory create(Provider<Context> contextProvider,
      Provider<com.solnonia.vtlib.util.HosAccountProperties> utilProvider,
      Provider<AppPreferences> preferencesProvider,
      Provider<DriverStatusPublisher> dependencyProvider,
      Provider<SharedPreferences> sharedPreferencesProvider, Provider<IUserSession> sessionProvider,
      Provider<Handler> handlerProvider) {
    return new BackgroundServiceFactory(contextProvider, utilProvider, preferencesProvider, dependencyProvider, sharedPreferencesProvider, sessionProvider, handlerProvider);
  }
}
