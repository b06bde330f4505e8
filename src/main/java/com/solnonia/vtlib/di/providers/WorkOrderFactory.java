/*
 * Each request resolves the context, the work order provider, the check-in/out provider, the zone
 * adapter and the job site table, in that order, and passes them straight to the module method,
 * keeping nothing between calls. The WorkOrderCheckInManager it returns is the type
 * DeviceSessionHelperFactory takes as its work order input.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.hvat.workorder.WorkOrderCheckInManager;
import com.solnonia.vtlib.provider.adapters.JobSiteTable;
import com.solnonia.vtlib.provider.adapters.WorkOrderCheckInOutProvider;
import com.solnonia.vtlib.provider.adapters.WorkOrderProvider;
import com.solnonia.vtlib.provider.adapters.ZoneAdapter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Yields a WorkOrderCheckInManager from AppModule.createWorkOrderCheckInManager, built from Context and
 * four adapter providers.
 */
public final class WorkOrderFactory implements Factory {

   private final Provider<Context> contextProvider;
   /**
    * Holds a Provider of the WorkOrderProvider adapter, so get() on it returns that adapter, which
    * becomes the second argument to the module method.
    */
   private final Provider<WorkOrderProvider> workOrderProvider;
   private final Provider<WorkOrderCheckInOutProvider> workOrderCheckInOutProvider;
   private final Provider<ZoneAdapter> zoneAdapterProvider;
   private final Provider<JobSiteTable> jobSiteTableProvider;


   @Override
    public Object get() {
        return provideWorkOrder();
    }

   /**
    * Stores the five providers without calling or null-checking them; problems with a provider
    * surface only on the first request.
    */
   public WorkOrderFactory(Provider<Context> contextProvider, Provider<WorkOrderProvider> workOrderProvider, Provider<WorkOrderCheckInOutProvider> workOrderCheckInOutProvider, Provider<ZoneAdapter> zoneAdapterProvider, Provider<JobSiteTable> jobSiteTableProvider) {
      this.contextProvider = contextProvider;
      this.workOrderProvider = workOrderProvider;
      this.workOrderCheckInOutProvider = workOrderCheckInOutProvider;
      this.zoneAdapterProvider = zoneAdapterProvider;
      this.jobSiteTableProvider = jobSiteTableProvider;
   }

   /**
    * Left-to-right evaluation means an exception from an earlier provider skips the later ones and
    * no manager is built; a null manager from the module method becomes a NullPointerException
    * with the fixed message.
    */
   public WorkOrderCheckInManager provideWorkOrder() {
      return Preconditions.checkNotNull(AppModule.createWorkOrderCheckInManager(this.contextProvider.get(),
              this.workOrderProvider.get(),
              this.workOrderCheckInOutProvider.get(),
              this.zoneAdapterProvider.get(),
              this.jobSiteTableProvider.get()),
              "Cannot return null from a non-@Nullable @Provides method");
   }

   public static WorkOrderFactory create(Provider<Context> contextProvider, Provider<WorkOrderProvider> workOrderProvider, Provider<WorkOrderCheckInOutProvider> workOrderCheckInOutProvider, Provider<ZoneAdapter> zoneAdapterProvider, Provider<JobSiteTable> jobSiteTableProvider) {
      return new WorkOrderFactory(contextProvider, workOrderProvider, workOrderCheckInOutProvider, zoneAdapterProvider, jobSiteTableProvider);
   }
}
