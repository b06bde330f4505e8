/*
 * Derives an IUserSession from the SessionManager its provider returns, through
 * ServiceModule.provideUserSession; SessionManager is the type AppFactory builds.
 */
package com.solnonia.vtlib.di.providers;

import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.model.IUserSession;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class UserSessionFactory2 implements Factory {

   private final Provider<SessionManager> appProvider;


   @Override
    public Object get() {
        return provideUserSession();
    }

   public UserSessionFactory2(Provider<SessionManager> appProvider) {
      this.appProvider = appProvider;
   }

   /**
    * The SessionManager is fetched on every call, and a null session from the module method is
    * turned into a NullPointerException with the fixed message.
    */
   public IUserSession provideUserSession() {
      return
              Preconditions.checkNotNull(ServiceModule.provideUserSession(this.appProvider.get()),
      "Cannot return null from a non-@Nullable @Provides method");
   }

   public static UserSessionFactory2 create(Provider<SessionManager> appProvider) {
      return new UserSessionFactory2(appProvider);
   }
}
