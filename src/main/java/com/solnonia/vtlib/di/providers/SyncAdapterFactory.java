/*
 * Supplies SyncRequestManager objects to Dagger by reading a Context and a NetworkHelper from
 * their providers and passing them to AppModule.createSyncAdapterClient. Both providers are
 * queried on each get, and a null result throws a NullPointerException.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.NetworkHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class SyncAdapterFactory implements Factory<SyncRequestManager> {
   private final Provider<Context> contextProvider;
   private final Provider<NetworkHelper> networkHelperProvider;

   public SyncAdapterFactory(Provider<Context> contextProvider, Provider<NetworkHelper> networkHelperProvider) {
      this.contextProvider = contextProvider;
      this.networkHelperProvider = networkHelperProvider;
   }

   @Override
   public SyncRequestManager get() {
      // The Context is requested before the NetworkHelper. Nothing here keeps the result, so
      // repeated get calls invoke the module method again.
      return (SyncRequestManager)Preconditions.checkNotNull(AppModule.createSyncAdapterClient((Context)this.contextProvider.get(), (NetworkHelper)this.networkHelperProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
   }

   public static SyncAdapterFactory create(Provider<Context> contextProvider, Provider<NetworkHelper> networkHelperProvider) {
      return new SyncAdapterFactory(contextProvider, networkHelperProvider);
   }
}
