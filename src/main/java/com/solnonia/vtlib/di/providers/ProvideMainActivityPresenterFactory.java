/*
 * Builds the startup screen's MainContract.Presenter by resolving eleven providers and handing the
 * values to MainActivityModule.provideMainActivityPresenter, which constructs a StartupPresenter.
 * Each get() resolves all eleven providers in the order of the constructor's parameters and calls
 * the module once. Nothing is cached here, so every call yields whatever presenter the module
 * returns for that call. A null result is rejected with NullPointerException.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import android.content.Intent;
import com.solnonia.hvat.main_activity.MainContract;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.authentication.account.AccountCreator;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.UserPreferenceDao;
import com.solnonia.vtlib.scheduler.SchedulerProvider;
import com.solnonia.vtlib.util.HosAccountProperties;
import com.solnonia.vtlib.util.UserPermissions;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ProvideMainActivityPresenterFactory implements Factory {
   /**
    * Supplies the MainContract.View2 passed as the presenter's view, its first argument.
    */
   private final Provider<MainContract.View2> activityProvider;
   /**
    * Supplies the Intent passed second; it is resolved again on every call to
    * provideMainActivityPresenter.
    */
   private final Provider<Intent> intentProvider;
   private final Provider<SessionManager> appProvider;
   private final Provider<AccountHelper> authProvider;
   private final Provider<UserPermissions> utilProvider;
   private final Provider<AccountCreator> authServiceProvider;
   private final Provider<Context> contextProvider;
   private final Provider<HosAccountProperties> helperProvider;
   private final Provider<UserPreferenceDao> dataProvider;
   private final Provider<AppPreferences> preferencesProvider;
   /**
    * Yields the SchedulerProvider, passed as the last presenter argument.
    */
   private final Provider<SchedulerProvider> dialogProvider;

   @Override
   public Object get() {
      return this.provideMainActivityPresenter();
   }

   /**
    * Stores all eleven providers without resolving them; the parameter order matches the argument
    * order used in provideMainActivityPresenter and in create.
    */
   public ProvideMainActivityPresenterFactory(Provider<MainContract.View2> activityProvider, Provider<Intent> intentProvider, Provider<SessionManager> appProvider, Provider<AccountHelper> authProvider, Provider<UserPermissions> utilProvider, Provider<AccountCreator> authServiceProvider, Provider<Context> contextProvider, Provider<HosAccountProperties> helperProvider, Provider<UserPreferenceDao> dataProvider, Provider<AppPreferences> preferencesProvider, Provider<SchedulerProvider> dialogProvider) {
      this.activityProvider = activityProvider;
      this.intentProvider = intentProvider;
      this.appProvider = appProvider;
      this.authProvider = authProvider;
      this.utilProvider = utilProvider;
      this.authServiceProvider = authServiceProvider;
      this.contextProvider = contextProvider;
      this.helperProvider = helperProvider;
      this.dataProvider = dataProvider;
      this.preferencesProvider = preferencesProvider;
      this.dialogProvider = dialogProvider;
   }

   public MainContract.Presenter provideMainActivityPresenter() {
      // The argument order must match the parameter list of
      // MainActivityModule.provideMainActivityPresenter. Providers run left to right, so one that
      // throws stops the later ones and the presenter constructor from running. A null presenter
      // throws NullPointerException with the given message.
      return Preconditions.checkNotNull(MainActivityModule.provideMainActivityPresenter(this.activityProvider.get(), this.intentProvider.get(), this.appProvider.get(), this.authProvider.get(), this.utilProvider.get(), this.authServiceProvider.get(), this.contextProvider.get(), this.helperProvider.get(), this.dataProvider.get(), this.preferencesProvider.get(), this.dialogProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
   }

   /**
    * Forwards to the constructor with the same eleven providers in the same order.
    */
   public static ProvideMainActivityPresenterFactory create(Provider<MainContract.View2> activityProvider, Provider<Intent> intentProvider, Provider<SessionManager> appProvider, Provider<AccountHelper> authProvider, Provider<UserPermissions> utilProvider, Provider<AccountCreator> authServiceProvider, Provider<Context> contextProvider, Provider<HosAccountProperties> helperProvider, Provider<UserPreferenceDao> dataProvider, Provider<AppPreferences> preferencesProvider, Provider<SchedulerProvider> dialogProvider) {
      return new ProvideMainActivityPresenterFactory(activityProvider, intentProvider, appProvider, authProvider, utilProvider, authServiceProvider, contextProvider, helperProvider, dataProvider, preferencesProvider, dialogProvider);
   }
}
