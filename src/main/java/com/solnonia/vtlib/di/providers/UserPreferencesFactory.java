/*
 * Supplies UserPreferenceStore objects to Dagger by combining a Context, a SharedPreferences and a
 * UserPreferenceDao through AppModule.createUserPreferenceStore. The three providers are kept from
 * construction and read only inside get.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import android.content.SharedPreferences;

import com.solnonia.vtlib.preferences.UserPreferenceStore;
import com.solnonia.vtlib.provider.adapters.UserPreferenceDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class UserPreferencesFactory implements Factory<UserPreferenceStore> {
   private final Provider<Context> contextProvider;
   private final Provider<SharedPreferences> sharedPreferencesProvider;
   private final Provider<UserPreferenceDao> userPreferenceDaoProvider;

   public UserPreferencesFactory(Provider<Context> contextProvider, Provider<SharedPreferences> sharedPreferencesProvider, Provider<UserPreferenceDao> userPreferenceDaoProvider) {
      this.contextProvider = contextProvider;
      this.sharedPreferencesProvider = sharedPreferencesProvider;
      this.userPreferenceDaoProvider = userPreferenceDaoProvider;
   }

   @Override
   public UserPreferenceStore get() {
      // Each get asks all three providers in argument order and hands the values over. The result
      // is not cached here, so whether the store is shared depends on the scoping around this
      // factory. A null result throws NullPointerException.
      return (UserPreferenceStore)Preconditions.checkNotNull(AppModule.createUserPreferenceStore((Context)this.contextProvider.get(), (SharedPreferences)this.sharedPreferencesProvider.get(), (UserPreferenceDao)this.userPreferenceDaoProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
   }

   public static UserPreferencesFactory create(Provider<Context> contextProvider, Provider<SharedPreferences> sharedPreferencesProvider, Provider<UserPreferenceDao> userPreferenceDaoProvider) {
      return new UserPreferencesFactory(contextProvider, sharedPreferencesProvider, userPreferenceDaoProvider);
   }
}
