/*
 * Turns the current IUserSession into an IUserPreferenceUtil via
 * ServiceModule.provideUserPreferenceUtil, reading the session provider afresh on each get() or
 * provideUserPreferenceUtil() call.
 */
package com.solnonia.vtlib.di.providers;

import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.IUserSession;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class UserPreferenceUtilFactory implements Factory {

   private final Provider<IUserSession> userSessionProvider;


   @Override
    public Object get() {
        return provideUserPreferenceUtil();
    }

   public UserPreferenceUtilFactory(Provider<IUserSession> userSessionProvider) {
      this.userSessionProvider = userSessionProvider;
   }

   /**
    * Because the session is read at call time, the result reflects whatever session the provider
    * returns at that moment; a null util raises NullPointerException with the fixed message.
    */
   public IUserPreferenceUtil provideUserPreferenceUtil() {
      return Preconditions.checkNotNull(ServiceModule.provideUserPreferenceUtil(this.userSessionProvider.get()),
              "Cannot return null from a non-@Nullable @Provides method");
   }

   public static UserPreferenceUtilFactory create(Provider<IUserSession> userSessionProvider) {
      return new UserPreferenceUtilFactory(userSessionProvider);
   }
}
