/*
 * Supplies UserPermissions to Dagger from a UserDao and an AccountHelper. Both are read from their
 * providers on each get and passed to AppModule.createUserPermissions, and a null result throws
 * NullPointerException.
 */
package com.solnonia.vtlib.di.providers;

import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.provider.adapters.UserDao;
import com.solnonia.vtlib.util.UserPermissions;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class UtilProviderFactory implements Factory<UserPermissions> {
   private final Provider<AccountHelper> accountHelperProvider;
   private final Provider<UserDao> userDaoProvider;

   /**
    * The constructor and create take the UserDao provider first and the AccountHelper provider
    * second, which is the reverse of the field order. Callers must follow the parameter order.
    */
   public UtilProviderFactory(Provider<UserDao> userDaoProvider, Provider<AccountHelper> accountHelperProvider) {
      this.userDaoProvider = userDaoProvider;
      this.accountHelperProvider = accountHelperProvider;
   }

   @Override
   public UserPermissions get() {
      return (UserPermissions)Preconditions.checkNotNull(AppModule.createUserPermissions((UserDao)this.userDaoProvider.get(), (AccountHelper)this.accountHelperProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
   }

   public static UtilProviderFactory create(Provider<UserDao> userDaoProvider, Provider<AccountHelper> accountHelperProvider) {
      return new UtilProviderFactory(userDaoProvider, accountHelperProvider);
   }
}
