/*
 * Supplies EmailUtils by passing the resolved Context to AppModule.provideDeviceInfo each time
 * get() or provideSettings() is called, and rejects a null result with a NullPointerException.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.vtlib.util.EmailUtils;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ContextSettingsFactory implements Factory {
   private final Provider<Context> context;

   @Override
   public Object get() {
      return provideSettings();
   }

   public ContextSettingsFactory(Provider<Context> contextProvider) {
      this.context = contextProvider;
   }

   /**
    * The Context is read from its provider on every call, not at construction.
    */
   public EmailUtils provideSettings() {
      return Preconditions.checkNotNull(AppModule.provideDeviceInfo(this.context.get()), "Cannot return null from a non-@Nullable @Provides method");
   }

   public static ContextSettingsFactory create(Provider<Context> contextProvider) {
      return new ContextSettingsFactory(contextProvider);
   }
}
