/*
 * Builds an EldPositionService from nine inputs, more than any other factory here. These include
 * both the SessionManager and an IUserSession, a LocationManager and a VbusDataProcessor. On each
 * call provide() reads every provider once, in the constructor's order, and calls
 * ServiceModule.createLocationService. A null result becomes a NullPointerException.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Handler;

import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.services.gps.EldPositionService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class LocationServiceFactory implements Factory<EldPositionService> {
  /**
   * Supplies the SessionManager itself. The service receives it alongside the IUserSession from
   * sessionProvider.
   */
  private final Provider<SessionManager> appProvider;

  private final Provider<Context> contextProvider;

  private final Provider<Handler> handlerProvider;

  private final Provider<IUserSession> sessionProvider;

  private final Provider<com.solnonia.vtlib.provider.adapters.MalfunctionTable> storeProvider;

  private final Provider<AppPreferences> preferencesProvider;

  private final Provider<SharedPreferences> sharedPreferencesProvider;

  /**
   * The LocationManager comes from whatever binding backs this provider. LocationManagerFactory
   * produces one by a Context lookup and rejects null.
   */
  private final Provider<LocationManager> locationManagerProvider;

  /**
   * Yields the VbusDataProcessor, which is the last argument of the service's constructor.
   */
  private final Provider<com.solnonia.vtlib.util.VbusDataProcessor> utilProvider;

  public LocationServiceFactory(Provider<SessionManager> appProvider,
      Provider<Context> contextProvider, Provider<Handler> handlerProvider,
      Provider<IUserSession> sessionProvider, Provider<com.solnonia.vtlib.provider.adapters.MalfunctionTable> storeProvider,
      Provider<AppPreferences> preferencesProvider,
      Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<LocationManager> locationManagerProvider, Provider<com.solnonia.vtlib.util.VbusDataProcessor> utilProvider) {
    this.appProvider = appProvider;
    this.contextProvider = contextProvider;
    this.handlerProvider = handlerProvider;
    this.sessionProvider = sessionProvider;
    this.storeProvider = storeProvider;
    this.preferencesProvider = preferencesProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
    this.locationManagerProvider = locationManagerProvider;
    this.utilProvider = utilProvider;
  }

  @Override
  public EldPositionService get() {
    return provide();
  }

  public EldPositionService provide() {
    // The nine get() calls run in the order written. A provider that throws stops the build before
    // the later providers are read, and the null check comes only after all of them.
    return Preconditions.checkNotNull(ServiceModule.createLocationService(
        appProvider.get(), contextProvider.get(), handlerProvider.get(), sessionProvider.get(), storeProvider.get(), preferencesProvider.get(), sharedPreferencesProvider.get(), locationManagerProvider.get(), utilProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static counterpart of the constructor, taking the same nine providers in the same order.
   */
  public static LocationServiceFactory create(Provider<SessionManager> appProvider,
      Provider<Context> contextProvider, Provider<Handler> handlerProvider,
      Provider<IUserSession> sessionProvider, Provider<com.solnonia.vtlib.provider.adapters.MalfunctionTable> storeProvider,
      Provider<AppPreferences> preferencesProvider,
      Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<LocationManager> locationManagerProvider, Provider<com.solnonia.vtlib.util.VbusDataProcessor> utilProvider) {
    return new LocationServiceFactory(appProvider, contextProvider, handlerProvider, sessionProvider, storeProvider, preferencesProvider, sharedPreferencesProvider, locationManagerProvider, utilProvider);
  }
}
