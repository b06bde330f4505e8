/*
 * Hands out a MalfunctionTable built by ProvidersModule.provideLogEntryTable from the injected
 * Context. get() only forwards to provideProviderCache().
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import com.solnonia.vtlib.provider.adapters.MalfunctionTable;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ProviderCacheFactory implements Factory {
  private final Provider<Context> context;
  @Override
  public Object get() {
    return provideProviderCache();
  }
  
  public ProviderCacheFactory(final Provider<Context> context) {
    
    this.context = context;
  }
  
  public MalfunctionTable provideProviderCache() {
    // Each call resolves the Context again and reruns the module method. A null return becomes a
    // NullPointerException carrying the message.
    return Preconditions.checkNotNull(ProvidersModule.provideLogEntryTable(context.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
  
  public static ProviderCacheFactory create(final Provider<Context> context) {
    return new ProviderCacheFactory(context);
  }
}
