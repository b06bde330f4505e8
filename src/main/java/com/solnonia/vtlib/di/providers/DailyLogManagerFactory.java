/*
 * Supplies a DailyLogManager by resolving nine providers and passing their values to
 * AppModule.createSessionManager, whose result type here is DailyLogManager. The
 * HosAccountProperties input is the type HosAccountPropertiesFactory builds, and the
 * DailyLogManager produced here is one of the sixteen inputs AppFactory passes on to its
 * SessionManager. Nothing is kept between calls: each get() or provideDailyLogManager() reads
 * every provider again and calls the module method again.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.vtlib.form.pdf.PdfSender;
import com.solnonia.vtlib.provider.adapters.DriverDailyAdapter;
import com.solnonia.vtlib.provider.adapters.MalfunctionTable;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.AssetRepository;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.vtlib.util.EmailUtils;
import com.solnonia.vtlib.util.HosAccountProperties;
import com.solnonia.vtlib.util.UserPermissions;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class DailyLogManagerFactory implements Factory {

   /**
    * All nine dependencies are held as providers, so constructing the factory resolves none of
    * them; resolution happens only inside provideDailyLogManager.
    */
   private final Provider<Context> contextProvider;
   private final Provider<HosAccountProperties> hosAccountPropertiesProvider;
   private final Provider<EmailUtils> emailUtilsProvider;
   private final Provider<AssetRepository> assetRepositoryProvider;
   private final Provider<PdfSender> pdfSenderProvider;
   private final Provider<UserPermissions> userPermissionsProvider;
   private final Provider<SyncRequestManager> syncRequestManagerProvider;
   private final Provider<MalfunctionTable> malfunctionTableProvider;
   private final Provider<DriverDailyAdapter> driverDailyAdapterProvider;


   @Override
    public Object get() {
        return provideDailyLogManager();
    }

   /**
    * Stores the providers as given with no null check; a null provider leads to a
    * NullPointerException at the first request rather than here.
    */
   public DailyLogManagerFactory(Provider<Context> contextProvider, Provider<HosAccountProperties> hosAccountPropertiesProvider, Provider<EmailUtils> emailUtilsProvider, Provider<AssetRepository> assetRepositoryProvider, Provider<PdfSender> pdfSenderProvider, Provider<UserPermissions> userPermissionsProvider, Provider<SyncRequestManager> syncRequestManagerProvider, Provider<MalfunctionTable> malfunctionTableProvider, Provider<DriverDailyAdapter> driverDailyAdapterProvider) {
      this.contextProvider = contextProvider;
      this.hosAccountPropertiesProvider = hosAccountPropertiesProvider;
      this.emailUtilsProvider = emailUtilsProvider;
      this.assetRepositoryProvider = assetRepositoryProvider;
      this.pdfSenderProvider = pdfSenderProvider;
      this.userPermissionsProvider = userPermissionsProvider;
      this.syncRequestManagerProvider = syncRequestManagerProvider;
      this.malfunctionTableProvider = malfunctionTableProvider;
      this.driverDailyAdapterProvider = driverDailyAdapterProvider;
   }

   /**
    * The providers are read left to right, from contextProvider to driverDailyAdapterProvider, so
    * if one throws, the later ones are never reached and no manager is created. The module
    * method's result then goes through checkNotNull, which turns a null into a
    * NullPointerException carrying the fixed message.
    */
   public DailyLogManager provideDailyLogManager() {
      return Preconditions.checkNotNull(AppModule.createSessionManager(this.contextProvider.get(),
              this.hosAccountPropertiesProvider.get(),
              this.emailUtilsProvider.get(),
              this.assetRepositoryProvider.get(),
              this.pdfSenderProvider.get(),
              this.userPermissionsProvider.get(),
              this.syncRequestManagerProvider.get(),
              this.malfunctionTableProvider.get(),
              this.driverDailyAdapterProvider.get()),
              "Cannot return null from a non-@Nullable @Provides method");
   }

   /**
    * Static counterpart of the constructor, taking the same nine providers in the same order.
    */
   public static DailyLogManagerFactory create(Provider<Context> contextProvider, Provider<HosAccountProperties> hosAccountPropertiesProvider, Provider<EmailUtils> emailUtilsProvider, Provider<AssetRepository> assetRepositoryProvider, Provider<PdfSender> pdfSenderProvider, Provider<UserPermissions> userPermissionsProvider, Provider<SyncRequestManager> syncRequestManagerProvider, Provider<MalfunctionTable> malfunctionTableProvider, Provider<DriverDailyAdapter> driverDailyAdapterProvider) {
      return new DailyLogManagerFactory(contextProvider, hosAccountPropertiesProvider, emailUtilsProvider, assetRepositoryProvider, pdfSenderProvider, userPermissionsProvider, syncRequestManagerProvider, malfunctionTableProvider, driverDailyAdapterProvider);
   }
}
