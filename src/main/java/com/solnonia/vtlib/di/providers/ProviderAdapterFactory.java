/*
 * Supplies a DeletingDvirFormProvider to Dagger. It resolves three providers and hands their
 * values to ProvidersModule.provideRecordCache. Both get() and provideProviderAdapter() take this
 * path, and the factory stores no result, so every call asks each provider again and reruns the
 * module method.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import com.solnonia.vtlib.provider.contract.DeletingDvirFormProvider;
import com.solnonia.vtlib.provider.contract.DvirAreaProvider;
import com.solnonia.vtlib.provider.contract.DvirDefectProvider;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ProviderAdapterFactory implements Factory {
  private final Provider<Context> context;
  private final Provider<DvirAreaProvider> databaseHelper;
  private final Provider<DvirDefectProvider> schema;
  @Override
  public Object get() {
    return provideProviderAdapter();
  }
  
  public ProviderAdapterFactory(final Provider<Context> context, final Provider<DvirAreaProvider> databaseHelper, final Provider<DvirDefectProvider> schema) {
    
    this.context = context;
    this.databaseHelper = databaseHelper;
    this.schema = schema;
  }
  
  /**
   * The arguments are evaluated left to right: context, then databaseHelper, then schema. If any
   * get() throws, the module method is never reached.
   */
  public DeletingDvirFormProvider provideProviderAdapter() {
    // A null from provideRecordCache is not passed on; checkNotNull throws NullPointerException
    // with this message instead.
    return Preconditions.checkNotNull(ProvidersModule.provideRecordCache(context.get(), databaseHelper.get(), schema.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
  
  public static ProviderAdapterFactory create(final Provider<Context> context, final Provider<DvirAreaProvider> databaseHelper, final Provider<DvirDefectProvider> schema) {
    return new ProviderAdapterFactory(context, databaseHelper, schema);
  }
}
