/*
 * Passes the provided Context to AppModule.getNotificationManager and returns the resulting
 * NotificationManager from both get() and provideNotificationManager().
 */
package com.solnonia.vtlib.di.providers;

import android.app.NotificationManager;
import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class NotificationManagerFactory implements Factory {

   private final Provider<Context> contextProvider;


   @Override
    public Object get() {
        return provideNotificationManager();
    }

   public NotificationManagerFactory(Provider<Context> contextProvider) {
      this.contextProvider = contextProvider;
   }

   /**
    * The Context is read on every call and nothing is cached here; a null from the module method
    * is turned into a NullPointerException with the fixed message.
    */
   public NotificationManager provideNotificationManager() {
      return
      Preconditions.checkNotNull(AppModule.getNotificationManager(this.contextProvider.get()),
              "Cannot return null from a non-@Nullable @Provides method");
   }

   public static NotificationManagerFactory create(Provider<Context> contextProvider) {
      return new NotificationManagerFactory(contextProvider);
   }
}
