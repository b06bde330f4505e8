/*
 * Supplies the IUserSession by resolving a SessionManager and asking VbusModule.provideUserSession
 * for it each time get() runs. The session returned therefore reflects the manager's state at that
 * call, not at graph construction.
 */
package com.solnonia.vtlib.di.providers;

import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.model.IUserSession;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class UserSessionFactory implements Factory<IUserSession> {
  private final Provider<SessionManager> sessionManagerProvider;

  public UserSessionFactory(Provider<SessionManager> sessionManagerProvider) {
    this.sessionManagerProvider = sessionManagerProvider;
  }

  @Override
  public IUserSession get() {
    return Preconditions.checkNotNull(
        VbusModule.provideUserSession(sessionManagerProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static UserSessionFactory create(Provider<SessionManager> sessionManagerProvider) {
    return new UserSessionFactory(sessionManagerProvider);
  }
}
