/*
 * Supplies WorkOrderProvider by passing a Context and a WorkOrderAuxProvider to
 * ProvidersModule.provideAttachmentRepository. Both come from Providers that are resolved only
 * when provideWorkOrderProvider() runs. get() just calls that method.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.vtlib.provider.adapters.WorkOrderAuxProvider;
import com.solnonia.vtlib.provider.adapters.WorkOrderProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class WorkOrderProviderFactory implements Factory<WorkOrderProvider> {
  private final Provider<Context> contextProvider;

  /**
   * Holds the WorkOrderAuxProvider source unresolved, so no WorkOrderAuxProvider is requested
   * until a WorkOrderProvider is asked for.
   */
  private final Provider<WorkOrderAuxProvider> provider;

  public WorkOrderProviderFactory(Provider<Context> contextProvider,
      Provider<WorkOrderAuxProvider> provider) {
    this.contextProvider = contextProvider;
    this.provider = provider;
  }

  @Override
  public WorkOrderProvider get() {
    return provideWorkOrderProvider();
  }

  public WorkOrderProvider provideWorkOrderProvider() {
    // Resolves the Context and the WorkOrderAuxProvider on every call and passes them
    // positionally. A null result throws NullPointerException with the message.
    return Preconditions.checkNotNull(ProvidersModule.provideAttachmentRepository(contextProvider.get(), provider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static WorkOrderProviderFactory create(Provider<Context> contextProvider,
      Provider<WorkOrderAuxProvider> provider) {
    return new WorkOrderProviderFactory(contextProvider, provider);
  }
}
