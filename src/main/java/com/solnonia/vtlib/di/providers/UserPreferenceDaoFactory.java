/*
 * Supplies UserPreferenceDao by passing the Context from contextProvider to
 * ProvidersModule.provideLocationHistoryTable. get() just calls provideUserPreferenceDao().
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.vtlib.provider.adapters.UserPreferenceDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class UserPreferenceDaoFactory implements Factory<UserPreferenceDao> {
  private final Provider<Context> contextProvider;

  public UserPreferenceDaoFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public UserPreferenceDao get() {
    return provideUserPreferenceDao();
  }

  public UserPreferenceDao provideUserPreferenceDao() {
    // Nothing is cached here, so every call goes back to the module. A null result throws
    // NullPointerException carrying this message.
    return Preconditions.checkNotNull(ProvidersModule.provideLocationHistoryTable(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static UserPreferenceDaoFactory create(Provider<Context> contextProvider) {
    return new UserPreferenceDaoFactory(contextProvider);
  }
}
