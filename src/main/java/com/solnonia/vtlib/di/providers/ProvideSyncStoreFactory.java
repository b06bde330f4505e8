/*
 * Supplies a WorkOrderRequest by resolving seven providers and passing them in order to
 * ApiModule.provideWorkOrderRequest: a context, an OkHttpHelper, a Gson, a JobSiteSyncAdapter, a
 * JobSiteTable, a WorkOrderAuxProvider and a MediaFileManager. Each get() runs the whole
 * resolution and the call again, with nothing cached. A null result is rejected with an exception.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import com.google.gson.Gson;
import com.solnonia.vtlib.api.WorkOrderRequest;
import com.solnonia.vtlib.mapping.MediaFileManager;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.provider.adapters.JobSiteTable;
import com.solnonia.vtlib.provider.adapters.WorkOrderAuxProvider;
import com.solnonia.vtlib.sync.JobSiteSyncAdapter;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ProvideSyncStoreFactory implements Factory {
   private final Provider<Context> contextProvider;
   private final Provider<OkHttpHelper> settingsProvider;
   private final Provider<Gson> gsonProvider;
   /**
    * Yields the JobSiteSyncAdapter, the fourth argument.
    */
   private final Provider<JobSiteSyncAdapter> syncProvider;
   /**
    * Yields the JobSiteTable, the fifth argument.
    */
   private final Provider<JobSiteTable> userProvider;
   /**
    * Yields the WorkOrderAuxProvider, the sixth argument.
    */
   private final Provider<WorkOrderAuxProvider> logProvider;
   private final Provider<MediaFileManager> modelProvider;

   @Override
   public Object get() {
      return this.provideSyncStore();
   }

   /**
    * Stores the seven providers unresolved; the parameter order is the same as in create and in
    * the ApiModule call.
    */
   public ProvideSyncStoreFactory(Provider<Context> contextProvider, Provider<OkHttpHelper> settingsProvider, Provider<Gson> gsonProvider, Provider<JobSiteSyncAdapter> syncProvider, Provider<JobSiteTable> userProvider, Provider<WorkOrderAuxProvider> logProvider, Provider<MediaFileManager> modelProvider) {
      this.contextProvider = contextProvider;
      this.settingsProvider = settingsProvider;
      this.gsonProvider = gsonProvider;
      this.syncProvider = syncProvider;
      this.userProvider = userProvider;
      this.logProvider = logProvider;
      this.modelProvider = modelProvider;
   }

   public WorkOrderRequest provideSyncStore() {
      // Provider get() calls run left to right, so one that throws stops the later ones and the
      // ApiModule call; a null WorkOrderRequest throws NullPointerException with the given
      // message.
      return Preconditions.checkNotNull(ApiModule.provideWorkOrderRequest(this.contextProvider.get(), this.settingsProvider.get(), this.gsonProvider.get(), this.syncProvider.get(), this.userProvider.get(), this.logProvider.get(), this.modelProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
   }

   public static ProvideSyncStoreFactory create(Provider<Context> contextProvider, Provider<OkHttpHelper> settingsProvider, Provider<Gson> gsonProvider, Provider<JobSiteSyncAdapter> syncProvider, Provider<JobSiteTable> userProvider, Provider<WorkOrderAuxProvider> logProvider, Provider<MediaFileManager> modelProvider) {
      return new ProvideSyncStoreFactory(contextProvider, settingsProvider, gsonProvider, syncProvider, userProvider, logProvider, modelProvider);
   }
}
