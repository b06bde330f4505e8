/*
 * Supplies AssetProvider instances to Dagger. Every get() resolves a Context and passes it to
 * ProvidersModule.provideVehicleTable, which builds a new provider each time.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import com.solnonia.vtlib.provider.adapters.AssetProvider;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class VehicleTableFactory implements Factory<AssetProvider> {
  private final Provider<Context> contextProvider;

  public VehicleTableFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AssetProvider get() {
    return provideVehicleTable();
  }

  public AssetProvider provideVehicleTable() {
    // A null provider from the module would throw NullPointerException with this message instead
    // of being returned.
    return Preconditions.checkNotNull(ProvidersModule.provideVehicleTable(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static VehicleTableFactory create(Provider<Context> contextProvider) {
    return new VehicleTableFactory(contextProvider);
  }
}
