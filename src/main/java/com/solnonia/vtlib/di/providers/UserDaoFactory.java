/*
 * Supplies UserDao by passing the resolved Context to ProvidersModule.provideStatusTable. get()
 * just calls provideUserDao().
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.vtlib.provider.adapters.UserDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class UserDaoFactory implements Factory<UserDao> {
  private final Provider<Context> contextProvider;

  public UserDaoFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public UserDao get() {
    return provideUserDao();
  }

  public UserDao provideUserDao() {
    // Each call invokes the module again. If it returns null, checkNotNull throws
    // NullPointerException with this message.
    return Preconditions.checkNotNull(ProvidersModule.provideStatusTable(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static UserDaoFactory create(Provider<Context> contextProvider) {
    return new UserDaoFactory(contextProvider);
  }
}
