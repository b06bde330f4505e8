/*
 * Supplies WorkOrderAuxProvider by passing the Context from contextProvider to
 * ProvidersModule.provideAttachmentTable. get() just calls provideWorkOrderAuxProvider().
 * WorkOrderProviderFactory takes this type through a Provider.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.vtlib.provider.adapters.WorkOrderAuxProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class WorkOrderAuxProviderFactory implements Factory<WorkOrderAuxProvider> {
  private final Provider<Context> contextProvider;

  public WorkOrderAuxProviderFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public WorkOrderAuxProvider get() {
    return provideWorkOrderAuxProvider();
  }

  public WorkOrderAuxProvider provideWorkOrderAuxProvider() {
    // Each call invokes the module again, and nothing is cached here. A null result throws
    // NullPointerException with this message.
    return Preconditions.checkNotNull(ProvidersModule.provideAttachmentTable(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static WorkOrderAuxProviderFactory create(Provider<Context> contextProvider) {
    return new WorkOrderAuxProviderFactory(contextProvider);
  }
}
