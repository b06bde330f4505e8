/*
 * Supplies AssetStatusTable instances to Dagger. Each get() resolves a Context and passes it to
 * ProvidersModule.provideTripTable, which constructs a fresh table every time.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import com.solnonia.vtlib.provider.adapters.AssetStatusTable;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class TripTableFactory implements Factory<AssetStatusTable> {
  private final Provider<Context> contextProvider;

  public TripTableFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AssetStatusTable get() {
    return provideTripTable();
  }

  public AssetStatusTable provideTripTable() {
    // A null table from the module would throw NullPointerException with this message.
    return Preconditions.checkNotNull(ProvidersModule.provideTripTable(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static TripTableFactory create(Provider<Context> contextProvider) {
    return new TripTableFactory(contextProvider);
  }
}
