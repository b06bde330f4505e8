/*
 * Returns a SchedulerProvider from AppModule.createNoOpCache. The factory has no dependencies and
 * no state, so create() always hands out one shared instance.
 */
package com.solnonia.vtlib.di.providers;

import com.solnonia.vtlib.scheduler.SchedulerProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ModuleFactory implements Factory {
   private static final ModuleFactory INSTANCE = new ModuleFactory();


   @Override
    public Object get() {
        return provideModule();
    }

   /**
    * A null from the module method raises NullPointerException with the fixed message.
    */
   public SchedulerProvider provideModule() {
      return
              Preconditions.checkNotNull(AppModule.createNoOpCache(),
              "Cannot return null from a non-@Nullable @Provides method");
   }

   public static ModuleFactory create() {
      return INSTANCE;
   }
}
