/*
 * Supplies RequestDataMetricDao by passing the Context from contextProvider to
 * ProvidersModule.provideFormTable. get() just calls provideSyncStorage().
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.vtlib.provider.adapters.RequestDataMetricDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class RequestDataMetricDaoFactory implements Factory<RequestDataMetricDao> {
  private final Provider<Context> contextProvider;

  public RequestDataMetricDaoFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public RequestDataMetricDao get() {
    return provideSyncStorage();
  }

  public RequestDataMetricDao provideSyncStorage() {
    // The module is called again on every invocation, with no caching here. A null result throws
    // NullPointerException with the message shown.
    return Preconditions.checkNotNull(ProvidersModule.provideFormTable(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static RequestDataMetricDaoFactory create(Provider<Context> contextProvider) {
    return new RequestDataMetricDaoFactory(contextProvider);
  }
}
