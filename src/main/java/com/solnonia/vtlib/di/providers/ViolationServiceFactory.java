/*
 * Builds a DriverViolationService. provide() reads the Context, Handler, IUserSession,
 * AppPreferences and SharedPreferences providers in that order and hands them to
 * ServiceModule.createViolationService. A null result is rejected with a NullPointerException. The
 * factory stores only the providers, so each get() constructs a new service.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.services.service_violation.DriverViolationService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ViolationServiceFactory implements Factory<DriverViolationService> {
  private final Provider<Context> contextProvider;

  /**
   * The Handler is whatever this binding yields. If it came from createHandler, the service's
   * posted work runs on that HandlerThread.
   */
  private final Provider<Handler> handlerProvider;

  private final Provider<IUserSession> sessionProvider;

  private final Provider<AppPreferences> preferencesProvider;

  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public ViolationServiceFactory(Provider<Context> contextProvider,
      Provider<Handler> handlerProvider, Provider<IUserSession> sessionProvider,
      Provider<AppPreferences> preferencesProvider,
      Provider<SharedPreferences> sharedPreferencesProvider) {
    this.contextProvider = contextProvider;
    this.handlerProvider = handlerProvider;
    this.sessionProvider = sessionProvider;
    this.preferencesProvider = preferencesProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public DriverViolationService get() {
    return provide();
  }

  public DriverViolationService provide() {
    // All five values are fetched on each call, so a service built later sees what the providers
    // return at that later time.
    return Preconditions.checkNotNull(ServiceModule.createViolationService(
        contextProvider.get(), handlerProvider.get(), sessionProvider.get(), preferencesProvider.get(), sharedPreferencesProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static entry point equivalent to the constructor.
   */
  public static ViolationServiceFactory create(Provider<Context> contextProvider,
      Provider<Handler> handlerProvider, Provider<IUserSession> sessionProvider,
      Provider<AppPreferences> preferencesProvider,
      Provider<SharedPreferences> sharedPreferencesProvider) {
    return new ViolationServiceFactory(contextProvider, handlerProvider, sessionProvider, preferencesProvider, sharedPreferencesProvider);
  }
}
