/*
 * Hands out an AlternateMediaAdapter made by ProvidersModule.provideMessageCache from the injected
 * Context. get() simply forwards to provideProviderStore().
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import com.solnonia.vtlib.provider.contract.AlternateMediaAdapter;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ProviderStoreFactory implements Factory {
  private final Provider<Context> context;
  @Override
  public Object get() {
    return provideProviderStore();
  }
  
  public ProviderStoreFactory(final Provider<Context> context) {
    
    this.context = context;
  }
  
  public AlternateMediaAdapter provideProviderStore() {
    // Each call resolves the Context again and reruns provideMessageCache. A null return throws
    // NullPointerException with this message.
    return Preconditions.checkNotNull(ProvidersModule.provideMessageCache(context.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
  
  public static ProviderStoreFactory create(final Provider<Context> context) {
    return new ProviderStoreFactory(context);
  }
}
