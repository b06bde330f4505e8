/*
 * Supplies WorkOrderCheckInOutProvider by handing the resolved Context to
 * ProvidersModule.provideUnitTable. get() just calls provideWorkOrderCheckInOutProvider(), and
 * create() wraps the constructor.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.vtlib.provider.adapters.WorkOrderCheckInOutProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class WorkOrderCheckInOutProviderFactory implements Factory<WorkOrderCheckInOutProvider> {
  private final Provider<Context> contextProvider;

  public WorkOrderCheckInOutProviderFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public WorkOrderCheckInOutProvider get() {
    return provideWorkOrderCheckInOutProvider();
  }

  public WorkOrderCheckInOutProvider provideWorkOrderCheckInOutProvider() {
    // Each call reaches the module again with no caching. checkNotNull turns a null result into a
    // NullPointerException carrying this message.
    return Preconditions.checkNotNull(ProvidersModule.provideUnitTable(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static WorkOrderCheckInOutProviderFactory create(Provider<Context> contextProvider) {
    return new WorkOrderCheckInOutProviderFactory(contextProvider);
  }
}
