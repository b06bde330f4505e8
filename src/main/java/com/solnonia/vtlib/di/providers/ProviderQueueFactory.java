/*
 * Hands out a MileageDao made by ProvidersModule.provideAlertTable from the injected Context.
 * get() simply forwards to provideProviderQueue().
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import com.solnonia.vtlib.provider.adapters.MileageDao;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ProviderQueueFactory implements Factory {
  private final Provider<Context> context;
  @Override
  public Object get() {
    return provideProviderQueue();
  }
  
  public ProviderQueueFactory(final Provider<Context> context) {
    
    this.context = context;
  }
  
  public MileageDao provideProviderQueue() {
    // No result is kept, so each call reruns provideAlertTable. A null result becomes a
    // NullPointerException with this message.
    return Preconditions.checkNotNull(ProvidersModule.provideAlertTable(context.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
  
  public static ProviderQueueFactory create(final Provider<Context> context) {
    return new ProviderQueueFactory(context);
  }
}
