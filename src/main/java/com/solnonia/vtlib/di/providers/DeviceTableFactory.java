/*
 * Supplies AssetEventTable instances to Dagger. Each get() resolves a Context and passes it to
 * ProvidersModule.provideDeviceTable, which constructs a new table, so every call yields a
 * separate instance.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import com.solnonia.vtlib.provider.adapters.AssetEventTable;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class DeviceTableFactory implements Factory<AssetEventTable> {
  private final Provider<Context> contextProvider;

  public DeviceTableFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AssetEventTable get() {
    return provideDeviceTable();
  }

  public AssetEventTable provideDeviceTable() {
    // Turns a null table from the module into a NullPointerException with this message rather than
    // returning it.
    return Preconditions.checkNotNull(ProvidersModule.provideDeviceTable(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static DeviceTableFactory create(Provider<Context> contextProvider) {
    return new DeviceTableFactory(contextProvider);
  }
}
