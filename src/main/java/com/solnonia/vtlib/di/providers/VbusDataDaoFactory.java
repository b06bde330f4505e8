/*
 * Supplies VbusDataDao by giving the resolved Context to ProvidersModule.provideAuditTable. get()
 * just calls provideVbusDataDao().
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.vtlib.provider.adapters.VbusDataDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class VbusDataDaoFactory implements Factory<VbusDataDao> {
  private final Provider<Context> contextProvider;

  public VbusDataDaoFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public VbusDataDao get() {
    return provideVbusDataDao();
  }

  public VbusDataDao provideVbusDataDao() {
    // Each call goes back to the module with no caching. A null result throws NullPointerException
    // with this message.
    return Preconditions.checkNotNull(ProvidersModule.provideAuditTable(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static VbusDataDaoFactory create(Provider<Context> contextProvider) {
    return new VbusDataDaoFactory(contextProvider);
  }
}
