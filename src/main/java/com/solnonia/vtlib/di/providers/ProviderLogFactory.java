/*
 * Hands out an AccountTable made by ProvidersModule.provideNoteTable from the injected Context.
 * get() simply forwards to provideProviderLog().
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import com.solnonia.vtlib.provider.adapters.AccountTable;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ProviderLogFactory implements Factory {
  private final Provider<Context> context;
  @Override
  public Object get() {
    return provideProviderLog();
  }
  
  public ProviderLogFactory(final Provider<Context> context) {
    
    this.context = context;
  }
  
  public AccountTable provideProviderLog() {
    // Each call resolves the Context and reruns provideNoteTable. A null result becomes a
    // NullPointerException with this message.
    return Preconditions.checkNotNull(ProvidersModule.provideNoteTable(context.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
  
  public static ProviderLogFactory create(final Provider<Context> context) {
    return new ProviderLogFactory(context);
  }
}
