/*
 * Holds two static provider methods for the startup screen. One reads the launching Intent from
 * the host activity of a SplashScreenFragment. The other builds a StartupPresenter from that
 * intent and ten other dependencies, in the same order as its own parameters. The factories in
 * this package call these methods and null-check what they return.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import android.content.Intent;
import com.solnonia.hvat.main_activity.MainContract;
import com.solnonia.hvat.main_activity.SplashScreenFragment;
import com.solnonia.hvat.main_activity.StartupPresenter;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.authentication.account.AccountCreator;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.UserPreferenceDao;
import com.solnonia.vtlib.scheduler.SchedulerProvider;
import com.solnonia.vtlib.util.HosAccountProperties;
import com.solnonia.vtlib.util.UserPermissions;

public abstract class MainActivityModule {

   /**
    * Reads the intent through the fragment's host activity, so the fragment must have one when
    * this runs; a null from getActivity() throws here, before any intent is read.
    */
   static Intent provideActivityIntent(SplashScreenFragment activity) {
      return activity.getActivity().getIntent();
   }

   static MainContract.Presenter provideMainActivityPresenter(
         MainContract.View2 view,
         Intent intent, SessionManager sessionManager,
         AccountHelper accountHelper, UserPermissions userPermissions,
         AccountCreator accountCreator, Context context,
         HosAccountProperties hosAccountProperties,
         UserPreferenceDao userPreferenceDao,
         AppPreferences appPreferences,
         SchedulerProvider schedulerProvider) {

      return new StartupPresenter(view, intent, sessionManager, accountHelper, userPermissions, accountCreator, context,
            hosAccountProperties, userPreferenceDao, appPreferences, schedulerProvider);
   }
}
