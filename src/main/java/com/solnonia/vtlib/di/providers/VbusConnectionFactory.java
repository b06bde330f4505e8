/*
 * Supplies DataReaderFactory instances by passing its Context, AppPreferences and IUserSession
 * providers, all unresolved, to VbusModule.provideVbusConnection. Nothing is resolved in get(), so
 * the reader factory receives providers it can query later, including for the current user
 * session, rather than values fixed when it is built.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.vbus.ble.DataReaderFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class VbusConnectionFactory implements Factory<DataReaderFactory> {
  private final Provider<Context> contextProvider;

  private final Provider<AppPreferences> appPreferencesProvider;

  private final Provider<IUserSession> userSessionProvider;

  public VbusConnectionFactory(
      Provider<Context> contextProvider,
      Provider<AppPreferences> appPreferencesProvider,
      Provider<IUserSession> userSessionProvider) {
    this.contextProvider = contextProvider;
    this.appPreferencesProvider = appPreferencesProvider;
    this.userSessionProvider = userSessionProvider;
  }

  @Override
  public DataReaderFactory get() {
    // A null result raises NullPointerException with this message through
    // Preconditions.checkNotNull.
    return Preconditions.checkNotNull(
        VbusModule.provideVbusConnection(contextProvider, appPreferencesProvider, userSessionProvider), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static VbusConnectionFactory create(
      Provider<Context> contextProvider,
      Provider<AppPreferences> appPreferencesProvider,
      Provider<IUserSession> userSessionProvider) {
    return new VbusConnectionFactory(contextProvider, appPreferencesProvider, userSessionProvider);
  }
}
