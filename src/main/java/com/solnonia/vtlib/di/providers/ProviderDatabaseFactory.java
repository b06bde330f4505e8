/*
 * Hands out a DvirPointMediaAdapter built by ProvidersModule.provideTimeCache from the injected
 * Context. get() only forwards to provideProviderDatabase().
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import com.solnonia.vtlib.provider.contract.DvirPointMediaAdapter;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ProviderDatabaseFactory implements Factory {
  private final Provider<Context> context;
  @Override
  public Object get() {
    return provideProviderDatabase();
  }
  
  public ProviderDatabaseFactory(final Provider<Context> context) {
    
    this.context = context;
  }
  
  public DvirPointMediaAdapter provideProviderDatabase() {
    // Nothing is kept between calls, so each call reruns provideTimeCache. A null result throws
    // NullPointerException rather than reaching the caller.
    return Preconditions.checkNotNull(ProvidersModule.provideTimeCache(context.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
  
  public static ProviderDatabaseFactory create(final Provider<Context> context) {
    return new ProviderDatabaseFactory(context);
  }
}
