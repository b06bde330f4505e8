/*
 * Hands out a JobSiteTable made by ProvidersModule.provideDriverTable from the injected Context.
 * SyncNotificationFactory takes that same type. get() forwards to provideProviderTable().
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import com.solnonia.vtlib.provider.adapters.JobSiteTable;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ProviderTableFactory implements Factory {
  private final Provider<Context> context;
  @Override
  public Object get() {
    return provideProviderTable();
  }
  
  public ProviderTableFactory(final Provider<Context> context) {
    
    this.context = context;
  }
  
  public JobSiteTable provideProviderTable() {
    // Each call reruns provideDriverTable, and a null return throws NullPointerException with this
    // message.
    return Preconditions.checkNotNull(ProvidersModule.provideDriverTable(context.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
  
  public static ProviderTableFactory create(final Provider<Context> context) {
    return new ProviderTableFactory(context);
  }
}
