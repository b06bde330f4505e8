/*
 * Supplies a UserSessionFactory to Dagger. It pulls an AccountHelper, a UserPreferenceDao,
 * HosAccountProperties, Resources and a HosAlgUpdateManagerFactory from providers and passes them
 * to AppModule.createUserSessionFactory. UserSessionFactory's own constructor takes these same
 * five types in the same order. Providers are queried only on get, and a null result becomes a
 * NullPointerException.
 */
package com.solnonia.vtlib.di.providers;

import android.content.res.Resources;

import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.session.HosAlgUpdateManagerFactory;
import com.solnonia.vtlib.session.UserSessionFactory;
import com.solnonia.vtlib.provider.adapters.UserPreferenceDao;
import com.solnonia.vtlib.util.HosAccountProperties;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class UserSessionProviderFactory implements Factory<UserSessionFactory> {
   private final Provider<AccountHelper> accountHelperProvider;
   private final Provider<UserPreferenceDao> userPreferenceDaoProvider;
   private final Provider<HosAccountProperties> hosAccountPropertiesProvider;
   private final Provider<Resources> resourcesProvider;
   private final Provider<HosAlgUpdateManagerFactory> hosAlgUpdateManagerFactoryProvider;

   public UserSessionProviderFactory(Provider<AccountHelper> accountHelperProvider, Provider<UserPreferenceDao> userPreferenceDaoProvider, Provider<HosAccountProperties> hosAccountPropertiesProvider, Provider<Resources> resourcesProvider, Provider<HosAlgUpdateManagerFactory> hosAlgUpdateManagerFactoryProvider) {
      this.accountHelperProvider = accountHelperProvider;
      this.userPreferenceDaoProvider = userPreferenceDaoProvider;
      this.hosAccountPropertiesProvider = hosAccountPropertiesProvider;
      this.resourcesProvider = resourcesProvider;
      this.hosAlgUpdateManagerFactoryProvider = hosAlgUpdateManagerFactoryProvider;
   }

   @Override
   public UserSessionFactory get() {
      // Five provider calls run in argument order per get. If the HosAlgUpdateManagerFactory
      // provider is unscoped, each UserSessionFactory built receives its own update-manager
      // factory.
      return (UserSessionFactory)Preconditions.checkNotNull(AppModule.createUserSessionFactory((AccountHelper)this.accountHelperProvider.get(), (UserPreferenceDao)this.userPreferenceDaoProvider.get(), (HosAccountProperties)this.hosAccountPropertiesProvider.get(), (Resources)this.resourcesProvider.get(), (HosAlgUpdateManagerFactory)this.hosAlgUpdateManagerFactoryProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
   }

   public static UserSessionProviderFactory create(Provider<AccountHelper> accountHelperProvider, Provider<UserPreferenceDao> userPreferenceDaoProvider, Provider<HosAccountProperties> hosAccountPropertiesProvider, Provider<Resources> resourcesProvider, Provider<HosAlgUpdateManagerFactory> hosAlgUpdateManagerFactoryProvider) {
      return new UserSessionProviderFactory(accountHelperProvider, userPreferenceDaoProvider, hosAccountPropertiesProvider, resourcesProvider, hosAlgUpdateManagerFactoryProvider);
   }
}
