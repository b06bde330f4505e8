/*
 * Supplies Android Resources to Dagger by reading a Context from its provider on each get and
 * passing it to AppModule.getResources. A null result raises a NullPointerException rather than
 * being injected.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import android.content.res.Resources;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ResourcesFactory implements Factory<Resources> {
   private final Provider<Context> contextProvider;

   public ResourcesFactory(Provider<Context> contextProvider) {
      this.contextProvider = contextProvider;
   }

   @Override
   public Resources get() {
      return (Resources)Preconditions.checkNotNull(AppModule.getResources((Context)this.contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
   }

   public static ResourcesFactory create(Provider<Context> contextProvider) {
      return new ResourcesFactory(contextProvider);
   }
}
