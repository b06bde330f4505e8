/*
 * Builds a DvirPointAdapter by passing a Context and a DvirPointMediaAdapter to
 * ProvidersModule.provideSyncCache. ProviderDatabaseFactory supplies that same adapter type. get()
 * forwards to provideProviderHelper(), which resolves both providers anew on every call.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import com.solnonia.vtlib.provider.contract.DvirPointMediaAdapter;
import com.solnonia.vtlib.provider.contract.DvirPointAdapter;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ProviderHelperFactory implements Factory {
  private final Provider<Context> context;
  private final Provider<DvirPointMediaAdapter> helper;
  @Override
  public Object get() {
    return provideProviderHelper();
  }
  
  public ProviderHelperFactory(final Provider<Context> context, final Provider<DvirPointMediaAdapter> helper) {
    
    this.context = context;
    this.helper = helper;
  }
  
  public DvirPointAdapter provideProviderHelper() {
    // context is resolved before helper. A null from provideSyncCache throws NullPointerException
    // with this message.
    return Preconditions.checkNotNull(ProvidersModule.provideSyncCache(context.get(), helper.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
  
  public static ProviderHelperFactory create(final Provider<Context> context, final Provider<DvirPointMediaAdapter> helper) {
    return new ProviderHelperFactory(context, helper);
  }
}
