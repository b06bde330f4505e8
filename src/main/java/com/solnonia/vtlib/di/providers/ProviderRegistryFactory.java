/*
 * Hands out a FactTable made by ProvidersModule.provideMessageTable from the injected Context.
 * get() simply forwards to provideProviderRegistry().
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import com.solnonia.vtlib.provider.adapters.FactTable;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ProviderRegistryFactory implements Factory {
  private final Provider<Context> context;
  @Override
  public Object get() {
    return provideProviderRegistry();
  }
  
  public ProviderRegistryFactory(final Provider<Context> context) {
    
    this.context = context;
  }
  
  public FactTable provideProviderRegistry() {
    // Each call resolves the Context again and reruns provideMessageTable. A null return throws
    // NullPointerException with this message.
    return Preconditions.checkNotNull(ProvidersModule.provideMessageTable(context.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
  
  public static ProviderRegistryFactory create(final Provider<Context> context) {
    return new ProviderRegistryFactory(context);
  }
}
