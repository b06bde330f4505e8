/*
 * Base for fragments that need the application's dependency component and the current foreground
 * user session. onAttach copies the component, session manager, account properties and foreground
 * session into fields. onCreate then hands the component to the onAppComponentReady hook, so
 * subclasses see a fully populated base. Most getters throw an uninitialized-property error if
 * used before onAttach has run. While the fragment is resumed, a preference listener watches one
 * preference; when it changes, the listener restarts the main screen and finishes the host
 * activity.
 */
package com.solnonia.vtlib.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solnonia.hvat.main_activity.MainActivity;
import com.solnonia.hvat.main_activity_drawer.MainActivityDrawer;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.di.AppComponent;
import com.solnonia.vtlib.model.IHosAlgUpdateManager;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.OnUserPreferenceChangeListener;

import kotlin.jvm.internal.Intrinsics;

abstract public class BaseFragment extends Fragment {
   private Context appContext;
   private AppComponent appComponent;
   private SessionManager appState;
   private IUserSession userSession;
   private HosAccountProperties acctPropUtils;
   /**
    * Reacts only to the show-driverlogs preference key and ignores every other key. The auto-drive
    * preference picks the target screen: the drawer activity when it is on, the plain main
    * activity otherwise.
    */
   private final OnUserPreferenceChangeListener userPrefChangeListener = (OnUserPreferenceChangeListener)(new OnUserPreferenceChangeListener() {
	   @Override
	   public void onPreferenceChanged(String key) {
		   Intrinsics.checkParameterIsNotNull(key, "key");
		   if(Intrinsics.areEqual(key, BaseFragment.this.getAppContext().getResources().getString(R.string.preference_show_driverlogs_key))) {
			   Intent intent;
			   if(BaseFragment.this.getUserPreferences().isAutoDrive()) {
				   intent = new Intent(BaseFragment.this.getAppContext(), MainActivityDrawer.class);
			   } else {
				   intent = new Intent(BaseFragment.this.getAppContext(), MainActivity.class);
			   }

			   // An existing instance in the task is reused, and everything above it is cleared.
			   intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			   BaseFragment.this.startActivity(intent);
			   // The host activity is finished after the new screen is started, so the new screen
			   // is what remains.
			   BaseFragment.this.getActivity().finish();
		   }
	   }
   });

   public final SessionManager getAppState() {
      SessionManager state = this.appState;
      if(state == null) {
         Intrinsics.throwUninitializedPropertyAccessException("appState");
      }

      return state;
   }

   public final IUserSession getUserSession() {
      IUserSession session = this.userSession;
      if(session == null) {
         Intrinsics.throwUninitializedPropertyAccessException("userSession");
      }

      return session;
   }

   /**
    * Returns 0 until onAttach copies the value in; unlike the other getters, it does not throw
    * when read early.
    */
   public final long getUserServerId() {
      return this.userServerId;
   }

   public final Context getAppContext() {
      Context context = this.appContext;
      if(context == null) {
         Intrinsics.throwUninitializedPropertyAccessException("appContext");
      }

      return context;
   }

   public final AppComponent getAppComponent() {
      AppComponent component = this.appComponent;
      if(component == null) {
         Intrinsics.throwUninitializedPropertyAccessException("appComponent");
      }

      return component;
   }

   public final HosAccountProperties getAccountPropertyUtil() {
      HosAccountProperties accountProperties = this.acctPropUtils;
      if(accountProperties == null) {
         Intrinsics.throwUninitializedPropertyAccessException("acctPropUtils");
      }

      return accountProperties;
   }

   /**
    * These session-derived getters read the session stored at the last onAttach, so they keep
    * returning that session's objects even if the foreground session changes later.
    */
   public final IHosAlgorithm getHosAlgorithm() {
      IUserSession session = this.userSession;
      if(session == null) {
         Intrinsics.throwUninitializedPropertyAccessException("userSession");
      }

      return session.getHosAlgorithm();
   }

   public final IHosAlgUpdateManager getHosAlgUpdateManager() {
      IUserSession session = this.userSession;
      if(session == null) {
         Intrinsics.throwUninitializedPropertyAccessException("userSession");
      }

      return session.getHosAlgUpdateManager();
   }

   public final String getUserName() {
      IUserSession session = this.userSession;
      if(session == null) {
         Intrinsics.throwUninitializedPropertyAccessException("userSession");
      }

      return session.getUserName();
   }

   public final IUserPreferenceUtil getUserPreferences() {
      IUserSession session = this.userSession;
      if(session == null) {
         Intrinsics.throwUninitializedPropertyAccessException("userSession");
      }

      return session.getUserPrefs();
   }

   @Override
   public void onAttach(Activity activity) {
      Intrinsics.checkParameterIsNotNull(activity, "activity");
      super.onAttach(activity);
      // The application context is stored rather than the activity itself.
      Context applicationContext = activity.getApplicationContext();
      Intrinsics.checkExpressionValueIsNotNull(applicationContext, "activity.applicationContext");
      this.appContext = applicationContext;
      this.appComponent = VtApplication.Companion.getInstance().getAppComponent();
      AppComponent component = this.appComponent;
      if(component == null) {
         Intrinsics.throwUninitializedPropertyAccessException("appComponent");
      }

      SessionManager state = component.getApplicationState();
      Intrinsics.checkExpressionValueIsNotNull(state, "appComponent.applicationState");
      this.appState = state;
      component = this.appComponent;
      if(component == null) {
         Intrinsics.throwUninitializedPropertyAccessException("appComponent");
      }

      HosAccountProperties accountProperties = component.getAccountPropertyUtil();
      Intrinsics.checkExpressionValueIsNotNull(accountProperties, "appComponent.accountPropertyUtil");
      this.acctPropUtils = accountProperties;
      state = this.appState;
      if(state == null) {
         Intrinsics.throwUninitializedPropertyAccessException("appState");
      }

      // With no foreground session, attachment fails with a NullPointerException.
      IUserSession session = state.getForegroundSession();
      if(session == null) {
         Intrinsics.throwNpe();
      }

      this.userSession = session;
      // The value stored as the user server id comes from the preferences' getRefreshMillis. It is
      // read through the session assigned just above, so this line must follow that assignment.
      this.userServerId = this.getUserPreferences().getRefreshMillis();
      AppUtil appUtil = AppUtil.instance;
      Activity hostActivity = this.getActivity();
      Intrinsics.checkExpressionValueIsNotNull(hostActivity, "getActivity()");
      // Passes the host activity and the user's preferences to AppUtil's keep-screen-on setting on
      // every attach.
      appUtil.setKeepScreenOn(hostActivity, this.getUserPreferences());
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      AppComponent component = this.appComponent;
      if(component == null) {
         Intrinsics.throwUninitializedPropertyAccessException("appComponent");
      }

      // Android calls onAttach before onCreate, so the component is already set here when
      // subclasses receive it.
      this.onAppComponentReady(component);
   }

   /**
    * Empty by default. It is called once per onCreate with the same component that getAppComponent
    * returns.
    */
   protected void onAppComponentReady(AppComponent component) {
   }

   @Override
   public void onResume() {
      super.onResume();
      // The listener is registered on resume and removed on pause, so it acts only while the
      // fragment is in the foreground. Both calls pass the same listener object, so the removal
      // matches the registration.
      this.getUserPreferences().addChangeListener(userPrefChangeListener);
   }

   @Override
   public void onPause() {
      super.onPause();
      this.getUserPreferences().removeChangeListener(userPrefChangeListener);
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      VtApplication.Companion companion = VtApplication.Companion;
      Context context = this.appContext;
      if(context == null) {
         Intrinsics.throwUninitializedPropertyAccessException("appContext");
      }

      // Hands the destroyed fragment to the application's reference watcher, which can report it
      // if it stays reachable afterwards.
      companion.getRefWatcher(context).watch(this);
   }

   private long userServerId;
}
