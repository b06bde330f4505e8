/*
 * Supplies RequestMetricDao by handing the Context from contextProvider to
 * ProvidersModule.provideSettingsTable. get() just calls provideRequestMetricDao().
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.vtlib.provider.adapters.RequestMetricDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class RequestMetricDaoFactory implements Factory<RequestMetricDao> {
  private final Provider<Context> contextProvider;

  public RequestMetricDaoFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public RequestMetricDao get() {
    return provideRequestMetricDao();
  }

  public RequestMetricDao provideRequestMetricDao() {
    // Each call reaches the module again, and nothing is cached here. A null result throws
    // NullPointerException with this message.
    return Preconditions.checkNotNull(ProvidersModule.provideSettingsTable(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static RequestMetricDaoFactory create(Provider<Context> contextProvider) {
    return new RequestMetricDaoFactory(contextProvider);
  }
}
