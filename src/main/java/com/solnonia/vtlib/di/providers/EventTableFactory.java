/*
 * Supplies AccountPropertyAdapter instances to Dagger by resolving a Context on every get() and
 * handing it to ProvidersModule.provideEventTable. The factory keeps no instance, so each call
 * gets a new adapter.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import com.solnonia.vtlib.provider.adapters.AccountPropertyAdapter;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class EventTableFactory implements Factory<AccountPropertyAdapter> {
  private final Provider<Context> contextProvider;

  public EventTableFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AccountPropertyAdapter get() {
    return provideEventTable();
  }

  public AccountPropertyAdapter provideEventTable() {
    // A null adapter from the module would throw NullPointerException with this message.
    return Preconditions.checkNotNull(ProvidersModule.provideEventTable(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static EventTableFactory create(Provider<Context> contextProvider) {
    return new EventTableFactory(contextProvider);
  }
}
