/*
 * Supplies the launching Intent for injection by getting a SplashScreenFragment from its provider
 * and passing it to MainActivityModule.provideActivityIntent; nothing is cached, so each get()
 * reads the intent again.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Intent;
import com.solnonia.hvat.main_activity.SplashScreenFragment;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ProvideActivityIntentFactory implements Factory {
   private final Provider<SplashScreenFragment> activityProvider;

   @Override
   public Object get() {
      return this.provideActivityIntent();
   }

   public ProvideActivityIntentFactory(Provider<SplashScreenFragment> activityProvider) {
      this.activityProvider = activityProvider;
   }

   public Intent provideActivityIntent() {
      // A null intent becomes a NullPointerException with this message instead of being handed on.
      return Preconditions.checkNotNull(MainActivityModule.provideActivityIntent(this.activityProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
   }

   public static ProvideActivityIntentFactory create(Provider<SplashScreenFragment> activityProvider) {
      return new ProvideActivityIntentFactory(activityProvider);
   }
}
