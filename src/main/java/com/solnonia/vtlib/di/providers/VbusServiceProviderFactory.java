/*
 * Supplies VbusServiceFactory instances. get() first resolves the VbusHandlerFactory and
 * VbusProcessingFactory providers. It then passes those two objects to
 * VbusModule.provideVbusService, together with five providers that are still unresolved: Context,
 * AppPreferences, the vbus Handler, SharedPreferences and the user session. The constructor and
 * create() only store the seven providers.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.services.service_vbus.VbusProcessingFactory;
import com.solnonia.vtlib.vbus.connection.VbusHandlerFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class VbusServiceProviderFactory implements Factory<com.solnonia.vtlib.services.service_vbus.VbusServiceFactory> {
  private final Provider<Context> contextProvider;

  private final Provider<AppPreferences> appPreferencesProvider;

  private final Provider<Handler> vbusHandlerProvider;

  private final Provider<SharedPreferences> sharedPreferencesProvider;

  private final Provider<IUserSession> iUserSessionProvider;

  private final Provider<VbusHandlerFactory> vbusHandlerFactoryProvider;

  private final Provider<VbusProcessingFactory> vbusProcessingFactoryProvider;

  public VbusServiceProviderFactory(
      Provider<Context> contextProvider,
      Provider<AppPreferences> appPreferencesProvider,
      Provider<Handler> vbusHandlerProvider,
      Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<IUserSession> iUserSessionProvider,
      Provider<VbusHandlerFactory> vbusHandlerFactoryProvider,
      Provider<VbusProcessingFactory> vbusProcessingFactoryProvider) {
    this.contextProvider = contextProvider;
    this.appPreferencesProvider = appPreferencesProvider;
    this.vbusHandlerProvider = vbusHandlerProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
    this.iUserSessionProvider = iUserSessionProvider;
    this.vbusHandlerFactoryProvider = vbusHandlerFactoryProvider;
    this.vbusProcessingFactoryProvider = vbusProcessingFactoryProvider;
  }

  @Override
  public com.solnonia.vtlib.services.service_vbus.VbusServiceFactory get() {
    // The two .get() calls run before provideVbusService is entered, in argument order. Each
    // service factory built here therefore carries whatever handler factory and processing factory
    // those providers return at this call. The Handler and session, by contrast, are looked up
    // later through their providers. A null result throws NullPointerException from checkNotNull.
    return Preconditions.checkNotNull(
        VbusModule.provideVbusService(
            contextProvider,
            appPreferencesProvider,
            vbusHandlerProvider,
            sharedPreferencesProvider,
            iUserSessionProvider,
            vbusHandlerFactoryProvider.get(),
            vbusProcessingFactoryProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static VbusServiceProviderFactory create(
      Provider<Context> contextProvider,
      Provider<AppPreferences> appPreferencesProvider,
      Provider<Handler> vbusHandlerProvider,
      Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<IUserSession> iUserSessionProvider,
      Provider<VbusHandlerFactory> vbusHandlerFactoryProvider,
      Provider<VbusProcessingFactory> vbusProcessingFactoryProvider) {
    return new VbusServiceProviderFactory(
        contextProvider,
        appPreferencesProvider,
        vbusHandlerProvider,
        sharedPreferencesProvider,
        iUserSessionProvider,
        vbusHandlerFactoryProvider,
        vbusProcessingFactoryProvider);
  }
}
