/*
 * Creates a DeviceSessionHelper from a Context, AppPreferences and a WorkOrderCheckInManager by
 * calling AppModule.createDeviceSessionHelper on every request. The work order input is the type
 * WorkOrderFactory yields, and the helper produced is in turn one of AppFactory's inputs, so a
 * request here also resolves whatever the work order provider depends on.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.hvat.workorder.WorkOrderCheckInManager;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.util.DeviceSessionHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class DeviceSessionHelperFactory implements Factory {

   private final Provider<Context> contextProvider;
   private final Provider<AppPreferences> preferencesProvider;
   private final Provider<WorkOrderCheckInManager> workOrderProvider;


   @Override
    public Object get() {
        return provideDeviceSessionHelper();
    }

   public DeviceSessionHelperFactory(Provider<Context> contextProvider, Provider<AppPreferences> preferencesProvider, Provider<WorkOrderCheckInManager> workOrderProvider) {
      this.contextProvider = contextProvider;
      this.preferencesProvider = preferencesProvider;
      this.workOrderProvider = workOrderProvider;
   }

   /**
    * Providers are read in the order context, preferences, work order; a null helper from the
    * module method becomes a NullPointerException with the fixed message.
    */
   public DeviceSessionHelper provideDeviceSessionHelper() {
      return Preconditions.checkNotNull(AppModule.createDeviceSessionHelper(this.contextProvider.get(),
              this.preferencesProvider.get(),
              this.workOrderProvider.get()),
              "Cannot return null from a non-@Nullable @Provides method");
   }

   public static DeviceSessionHelperFactory create(Provider<Context> contextProvider, Provider<AppPreferences> preferencesProvider, Provider<WorkOrderCheckInManager> workOrderProvider) {
      return new DeviceSessionHelperFactory(contextProvider, preferencesProvider, workOrderProvider);
   }
}
