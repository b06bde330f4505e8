/*
 * Supplies VbusHandlerFactory instances by forwarding five stored providers to
 * VbusModule.provideVbusManager. These cover the session, two tables, preferences and the data
 * reader factory. None of them is resolved in get(), so building the handler factory does not
 * itself create a DataReaderFactory or look up the session. The constructor and create() only
 * capture the providers, in the same order as the parameters of provideVbusManager.
 */
package com.solnonia.vtlib.di.providers;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionTable;
import com.solnonia.vtlib.provider.adapters.MalfunctionTable;
import com.solnonia.vtlib.vbus.ble.DataReaderFactory;
import com.solnonia.vtlib.vbus.connection.VbusHandlerFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class VbusManagerFactory implements Factory<VbusHandlerFactory> {
  private final Provider<IUserSession> userSessionProvider;

  private final Provider<DeviceManagerConnectionTable> deviceManagerConnectionTableProvider;

  private final Provider<MalfunctionTable> malfunctionTableProvider;

  private final Provider<AppPreferences> appPreferencesProvider;

  private final Provider<DataReaderFactory> dataReaderFactoryProvider;

  public VbusManagerFactory(
      Provider<IUserSession> userSessionProvider,
      Provider<DeviceManagerConnectionTable> deviceManagerConnectionTableProvider,
      Provider<MalfunctionTable> malfunctionTableProvider,
      Provider<AppPreferences> appPreferencesProvider,
      Provider<DataReaderFactory> dataReaderFactoryProvider) {
    this.userSessionProvider = userSessionProvider;
    this.deviceManagerConnectionTableProvider = deviceManagerConnectionTableProvider;
    this.malfunctionTableProvider = malfunctionTableProvider;
    this.appPreferencesProvider = appPreferencesProvider;
    this.dataReaderFactoryProvider = dataReaderFactoryProvider;
  }

  @Override
  public VbusHandlerFactory get() {
    // Every dependency stays behind a Provider. The session each handler later sees is whatever
    // userSessionProvider yields when it is asked, not a value fixed here. A null from
    // provideVbusManager makes checkNotNull throw NullPointerException with this message.
    return Preconditions.checkNotNull(
        VbusModule.provideVbusManager(
            userSessionProvider,
            deviceManagerConnectionTableProvider,
            malfunctionTableProvider,
            appPreferencesProvider,
            dataReaderFactoryProvider), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static VbusManagerFactory create(
      Provider<IUserSession> userSessionProvider,
      Provider<DeviceManagerConnectionTable> deviceManagerConnectionTableProvider,
      Provider<MalfunctionTable> malfunctionTableProvider,
      Provider<AppPreferences> appPreferencesProvider,
      Provider<DataReaderFactory> dataReaderFactoryProvider) {
    return new VbusManagerFactory(
        userSessionProvider,
        deviceManagerConnectionTableProvider,
        malfunctionTableProvider,
        appPreferencesProvider,
        dataReaderFactoryProvider);
  }
}
