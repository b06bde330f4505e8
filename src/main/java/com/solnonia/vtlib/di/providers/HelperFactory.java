/*
 * Returns a MediaFileManager built by AppModule.createMediaFileManager from the provided Context
 * and OkHttpHelper, with get() and provideHelper() following the same path.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.vtlib.mapping.MediaFileManager;
import com.solnonia.vtlib.network.OkHttpHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class HelperFactory implements Factory {

   private final Provider<Context> contextProvider;
   private final Provider<OkHttpHelper> okHttpHelperProvider;


   @Override
    public Object get() {
        return provideHelper();
    }

   public HelperFactory(Provider<Context> contextProvider, Provider<OkHttpHelper> okHttpHelperProvider) {
      this.contextProvider = contextProvider;
      this.okHttpHelperProvider = okHttpHelperProvider;
   }

   /**
    * Each call reads both providers, context first, and calls the module method again, so this
    * class shares no MediaFileManager between calls; a null result throws NullPointerException
    * with the fixed message.
    */
   public MediaFileManager provideHelper() {
      return
              Preconditions.checkNotNull(AppModule.createMediaFileManager(this.contextProvider.get(),
                      this.okHttpHelperProvider.get()),
              "Cannot return null from a non-@Nullable @Provides method");
   }

   public static HelperFactory create(Provider<Context> contextProvider, Provider<OkHttpHelper> okHttpHelperProvider) {
      return new HelperFactory(contextProvider, okHttpHelperProvider);
   }
}
