/*
 * Creates a LocationTrackingService by calling ServiceModule.createDutyService with a Context, a
 * Handler, the user session, AppPreferences and SharedPreferences taken from five providers. The
 * IUserSession input is the type UserSessionFactory2 yields, and SharedPreferences is the type
 * SharedPreferencesFactory yields. The module method is called again on every request, because no
 * instance is kept here.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.services.location.LocationTrackingService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ServiceFactory implements Factory {

   private final Provider<Context> contextProvider;
   private final Provider<Handler> handlerProvider;
   private final Provider<IUserSession> userSessionProvider;
   private final Provider<AppPreferences> userPreferencesProvider;
   private final Provider<SharedPreferences> sharedPreferencesProvider;


   @Override
    public Object get() {
        return provideService();
    }

   /**
    * Stores the five providers without calling or checking them; a null provider fails only when a
    * service is requested.
    */
   public ServiceFactory(Provider<Context> contextProvider, Provider<Handler> handlerProvider, Provider<IUserSession> userSessionProvider, Provider<AppPreferences> userPreferencesProvider, Provider<SharedPreferences> sharedPreferencesProvider) {
      this.contextProvider = contextProvider;
      this.handlerProvider = handlerProvider;
      this.userSessionProvider = userSessionProvider;
      this.userPreferencesProvider = userPreferencesProvider;
      this.sharedPreferencesProvider = sharedPreferencesProvider;
   }

   /**
    * Arguments are evaluated left to right, so the Handler is obtained before the user session,
    * and an exception from any provider stops those after it; a null service raises
    * NullPointerException with the fixed message.
    */
   public LocationTrackingService provideService() {
      return Preconditions.checkNotNull(ServiceModule.createDutyService(this.contextProvider.get(),
              this.handlerProvider.get(),
              this.userSessionProvider.get(),
              this.userPreferencesProvider.get(),
              this.sharedPreferencesProvider.get()),
              "Cannot return null from a non-@Nullable @Provides method");
   }

   public static ServiceFactory create(Provider<Context> contextProvider, Provider<Handler> handlerProvider, Provider<IUserSession> userSessionProvider, Provider<AppPreferences> userPreferencesProvider, Provider<SharedPreferences> sharedPreferencesProvider) {
      return new ServiceFactory(contextProvider, handlerProvider, userSessionProvider, userPreferencesProvider, sharedPreferencesProvider);
   }
}
